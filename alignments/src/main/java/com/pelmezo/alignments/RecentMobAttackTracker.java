/*
 * Remembers recent attacks by each mob on players, keeping only the latest attack per mob and
 * victim, plus a per-mob cooldown on granting protection credit. recordAttack and
 * consumeBestAttack both prune entries older than the memory window they are given before doing
 * their work. consumeBestAttack removes all records for the mob it reads. removeVictim forgets a
 * player's pending attacks.
 */
package com.pelmezo.alignments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class RecentMobAttackTracker {
    private final Map<UUID, List<MobAttackRecord>> attacksByMob = new HashMap<>();
    private final Map<UUID, Long> creditedMobCooldowns = new HashMap<>();

    public void recordAttack(MobAttackRecord record, long memoryMillis) {
        cleanup(record.timestampMillis(), memoryMillis);
        List<MobAttackRecord> records = attacksByMob.computeIfAbsent(record.mobId(), ignored -> new ArrayList<>());
        // The latest attack replaces an earlier one on the same victim, so a later non-critical
        // hit overwrites an earlier critical one.
        records.removeIf(existing -> existing.victimId().equals(record.victimId()));
        records.add(record);
    }

    public Optional<MobAttackRecord> consumeBestAttack(UUID mobId, UUID protectorId, long nowMillis, long memoryMillis) {
        cleanup(nowMillis, memoryMillis);
        // The whole list is removed even when no record passes the filters below, so a mob's
        // attacks can be consumed only once.
        List<MobAttackRecord> records = attacksByMob.remove(mobId);
        if (records == null || records.isEmpty()) {
            return Optional.empty();
        }

        // Best means critical first, then newest. Booleans compare false before true, so any
        // critical record beats every non-critical one, and ties go to the larger timestamp.
        return records.stream()
                .filter(record -> !record.victimId().equals(protectorId))
                .filter(record -> nowMillis - record.timestampMillis() <= memoryMillis)
                .max(Comparator
                        .comparing((MobAttackRecord record) -> record.critical())
                        .thenComparingLong(MobAttackRecord::timestampMillis));
    }

    public boolean tryUseMobCredit(UUID mobId, long nowMillis, long cooldownMillis) {
        // A cooldown of zero or less turns the limit off and stores nothing.
        if (cooldownMillis <= 0L) {
            return true;
        }
        Long blockedUntil = creditedMobCooldowns.get(mobId);
        if (blockedUntil != null && blockedUntil > nowMillis) {
            return false;
        }

        // Example: a 60000 ms cooldown used at 1000 blocks the mob until 61000; a call at exactly
        // 61000 is allowed again.
        creditedMobCooldowns.put(mobId, nowMillis + cooldownMillis);
        return true;
    }

    public void cleanup(long nowMillis, long memoryMillis) {
        attacksByMob.values().forEach(records -> records.removeIf(record -> nowMillis - record.timestampMillis() > memoryMillis));
        attacksByMob.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        creditedMobCooldowns.entrySet().removeIf(entry -> entry.getValue() <= nowMillis);
    }

    public void removeVictim(UUID victimId) {
        attacksByMob.values().forEach(records -> records.removeIf(record -> record.victimId().equals(victimId)));
        attacksByMob.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    public void clear() {
        attacksByMob.clear();
        creditedMobCooldowns.clear();
    }

    public record MobAttackRecord(
            UUID mobId,
            String mobName,
            UUID victimId,
            String victimName,
            String worldName,
            double finalDamage,
            boolean critical,
            long timestampMillis
    ) {
    }
}
