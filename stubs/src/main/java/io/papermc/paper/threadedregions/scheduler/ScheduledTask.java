// Stand-in for the Paper API: only what Alignments calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    boolean isCancelled();

    void cancel();
}
