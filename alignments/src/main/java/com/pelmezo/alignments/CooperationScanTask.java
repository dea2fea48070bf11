/*
 * Awards cooperation to pairs of nearby active players on each run. It gathers online players who
 * are survival-like and recently active, checks each unordered pair once for proximity, and skips
 * pairs with recent PvP in either direction. The cooperation tracker then decides whether a nearby
 * pair may score. Scoring writes a cooperation record and a help record in both directions, and
 * those help records are what CombatListener reads to detect betrayal. Pairs not seen this run are
 * handed to the tracker for removal.
 */
package com.pelmezo.alignments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class CooperationScanTask implements Runnable {
    private final Server server;
    private final AlignmentService service;
    private final PlayerEligibility eligibility;

    public CooperationScanTask(
        final Server server,
        final AlignmentService service,
        final PlayerEligibility eligibility
    ) {
        this.server = server;
        this.service = service;
        this.eligibility = eligibility;
    }

    @Override
    public void run() {
        final AlignmentConfig config = service.config();
        if (!config.enabled() || !config.cooperation().enabled()) {
            return;
        }

        final long now = System.currentTimeMillis();
        final List<Player> players = new ArrayList<>();
        for (final Player player : server.getOnlinePlayers()) {
            if (eligibility.isSurvivalLike(player, config)
                && service.activityTracker().hasRecentActivity(
                    player.getUniqueId(),
                    now,
                    config.cooperation().activityWindowMillis()
                )
            ) {
                players.add(player);
            }
        }

        final Set<PairKey> seenPairs = new HashSet<>();
        // Starting j at i + 1 visits each unordered pair once, so three players give three pairs.
        for (int i = 0; i < players.size(); i++) {
            final Player first = players.get(i);
            for (int j = i + 1; j < players.size(); j++) {
                final Player second = players.get(j);
                if (!nearEnough(first, second, config)) {
                    continue;
                }
                final PairKey pairKey = PairKey.ordered(first.getUniqueId(), second.getUniqueId());
                // The pair is marked seen before the PvP check, so a nearby pair that recently
                // fought is still reported as seen and simply does not score this round.
                seenPairs.add(pairKey);
                if (recentPvPBetween(first, second, now, config)) {
                    continue;
                }
                if (service.cooperationTracker().markNearbyAndCanScore(pairKey, now, config.cooperation())) {
                    scorePair(first, second);
                }
            }
        }
        // The value passed is scanIntervalTicks × 100 ms; for 20 ticks that is 2000 ms, twice the
        // interval at 50 ms per tick.
        service.cooperationTracker().removePairsNotSeen(seenPairs, now, config.cooperation().scanIntervalTicks() * 100L);
    }

    private boolean nearEnough(final Player first, final Player second, final AlignmentConfig config) {
        if (!first.getWorld().equals(second.getWorld())) {
            return false;
        }
        // The vertical gap is limited separately from the radius, so players close horizontally
        // but far apart in height are not paired.
        if (Math.abs(first.getLocation().getY() - second.getLocation().getY()) > config.cooperation().verticalLimit()) {
            return false;
        }
        return first.getLocation().distanceSquared(second.getLocation()) <= config.cooperation().radiusSquared();
    }

    private boolean recentPvPBetween(
        final Player first,
        final Player second,
        final long now,
        final AlignmentConfig config
    ) {
        return service.combatTracker().hasRecentDamage(
            first.getUniqueId(),
            second.getUniqueId(),
            now,
            config.antiAbuse().retaliationWindowMillis()
        ) || service.combatTracker().hasRecentDamage(
            second.getUniqueId(),
            first.getUniqueId(),
            now,
            config.antiAbuse().retaliationWindowMillis()
        );
    }

    private void scorePair(final Player first, final Player second) {
        final List<Player> pair = List.of(first, second);
        for (int i = 0; i < pair.size(); i++) {
            final Player actor = pair.get(i);
            // 1 - i picks the other player, so both first-to-second and second-to-first are
            // recorded.
            final Player target = pair.get(1 - i);
            service.recordActionWithDelta(
                actor.getUniqueId(),
                actor.getName(),
                AlignmentAction.COOPERATION,
                target.getUniqueId(),
                target.getName(),
                actor.getWorld().getName(),
                service.config().cooperation().score(),
                "Stayed near " + target.getName() + " while active",
                false
            );
            // Help expires after the betrayal window, which bounds how long an attack on this
            // partner is scored as betrayal.
            service.cooperationTracker().recordHelp(
                actor.getUniqueId(),
                target.getUniqueId(),
                System.currentTimeMillis(),
                service.config().antiAbuse().betrayalWindowMillis()
            );
        }
    }
}
