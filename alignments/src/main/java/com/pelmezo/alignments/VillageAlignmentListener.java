/*
 * Scores village-related behaviour: attacks on villagers and village iron golems, breaking
 * protected blocks near villagers, healing villagers with potions or effect clouds, curing zombie
 * villagers, killing mobs that hurt villagers, and winning raids. Each handler checks the master
 * and village switches, its own tracking flag and the player's survival-like eligibility before
 * calling service.recordAction. Defence scoring takes two steps: handleVillagerDamage stores a
 * hostile mob's hit in the service's threat tracker, and onEntityDeath later asks that tracker for
 * a threat matching the killed mob and its killer. Nearness to a village means a live villager
 * inside the configured search box.
 */
package com.pelmezo.alignments;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Raid;
import org.bukkit.block.Block;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Villager;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.raid.RaidFinishEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;

public final class VillageAlignmentListener implements Listener {
    private final AlignmentService service;
    private final PlayerEligibility eligibility;
    private final EntityResolver resolver;
    private final HostileMobClassifier hostileMobClassifier;
    private final VillageBlockClassifier blockClassifier = new VillageBlockClassifier();

    public VillageAlignmentListener(
            AlignmentService service,
            PlayerEligibility eligibility,
            EntityResolver resolver,
            HostileMobClassifier hostileMobClassifier) {
        this.service = service;
        this.eligibility = eligibility;
        this.resolver = resolver;
        this.hostileMobClassifier = hostileMobClassifier;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        AlignmentConfig config = service.config();
        // Hits whose final damage is below the configured minimum return early; with a minimum of
        // 1.0, a 0.5 hit scores nothing and is not remembered as a threat.
        if (!villageActionsEnabled(config) || event.getFinalDamage() < config.tracking().minimumFinalDamage()) {
            return;
        }

        // The damager goes through the resolver, and only the entity it returns is tested in the
        // villager and golem branches.
        Entity responsibleEntity = resolver.responsibleEntity(event.getDamager());
        // Only villagers and iron golems are handled; damage to any other entity has no effect
        // here.
        if (event.getEntity() instanceof Villager villager) {
            handleVillagerDamage(villager, responsibleEntity, config);
        } else if (event.getEntity() instanceof IronGolem golem) {
            handleIronGolemDamage(golem, responsibleEntity, config);
        }
    }

    /**
     * Only potions carrying instant health or regeneration count. The healer is whoever the
     * resolver links to the thrown potion, and the config checks happen later in
     * scoreHealedVillagers.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        if (!hasHealingEffect(event.getPotion().getEffects())) {
            return;
        }

        resolver.playerSource(event.getPotion()).ifPresent(healer ->
                scoreHealedVillagers(healer, event.getAffectedEntities(), event.getEntity().getWorld().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAreaEffectCloudApply(AreaEffectCloudApplyEvent event) {
        AreaEffectCloud cloud = event.getEntity();
        PotionType baseType = cloud.getBasePotionType();
        // A cloud counts as healing if either its custom effects or its base type's effects
        // include a healing effect; with a null base type, the custom effects alone decide.
        if (!hasHealingEffect(cloud.getCustomEffects())
                && (baseType == null || !hasHealingEffect(baseType.getPotionEffects()))) {
            return;
        }

        resolver.playerSource(cloud).ifPresent(healer ->
                scoreHealedVillagers(healer, event.getAffectedEntities(), cloud.getWorld().getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        AlignmentConfig config = service.config();
        if (!villageActionsEnabled(config)
                || !config.villageActions().trackVillageBlockDamage()
                || !eligibility.isSurvivalLike(event.getPlayer(), config)
                || !blockClassifier.isProtectedVillageBlock(event.getBlock().getType(), config)) {
            return;
        }

        // Distance is measured from the block's centre. With no villager in range, the break is
        // not treated as village damage; otherwise the nearest villager becomes the record's
        // target.
        Optional<Villager> villager = nearestVillageVillager(center(event.getBlock()), config);
        if (villager.isEmpty()) {
            return;
        }

        Villager target = villager.orElseThrow();
        service.recordAction(
                event.getPlayer().getUniqueId(),
                event.getPlayer().getName(),
                AlignmentAction.VILLAGE_DAMAGE,
                target.getUniqueId(),
                entityName(target, "Villager"),
                event.getBlock().getWorld().getName(),
                "Damaged village block " + event.getBlock().getType().name(),
                true);
    }

    /**
     * Has no ignoreCancelled flag, and the kill is checked against remembered threats before the
     * raid case.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        AlignmentConfig config = service.config();
        if (!villageActionsEnabled(config)
                || !config.villageActions().trackVillageDefense()
                || !hostileMobClassifier.isHostileMob(event.getEntity(), config)) {
            return;
        }

        // getKiller is null when no player made the kill, so mob or environmental deaths score
        // nothing.
        Player killer = event.getEntity().getKiller();
        if (killer == null || !eligibility.isSurvivalLike(killer, config)) {
            return;
        }

        // Asks the tracker for a threat this mob made within the memory window, matched to this
        // killer; when one exists, the record names the villager that was hurt and its world.
        long nowMillis = System.currentTimeMillis();
        Optional<RecentVillageThreatTracker.VillageThreatRecord> threat = service.villageThreatTracker()
                .consumeBestThreat(
                        event.getEntity().getUniqueId(),
                        killer.getUniqueId(),
                        nowMillis,
                        config.tracking().hostileMobMemoryMillis());
        if (threat.isPresent()) {
            RecentVillageThreatTracker.VillageThreatRecord record = threat.orElseThrow();
            service.recordAction(
                    killer.getUniqueId(),
                    killer.getName(),
                    AlignmentAction.PROTECTED_VILLAGE,
                    record.victimId(),
                    record.victimName(),
                    record.worldName(),
                    "Protected " + record.victimName() + " from " + record.mobName(),
                    true);
            // Returning here keeps a raider that had also hurt a villager from scoring a second
            // time as a raid kill.
            return;
        }

        // Without a remembered threat, a raider still attached to a raid scores protection against
        // the raid's derived target id.
        if (event.getEntity() instanceof Raider raider && raider.getRaid() != null) {
            Raid raid = raider.getRaid();
            service.recordAction(
                    killer.getUniqueId(),
                    killer.getName(),
                    AlignmentAction.PROTECTED_VILLAGE,
                    raidTargetId(raid, event.getEntity().getWorld().getName()),
                    "Village raid",
                    event.getEntity().getWorld().getName(),
                    "Defeated raid threat " + resolver.displayName(event.getEntity()),
                    true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRaidFinish(RaidFinishEvent event) {
        AlignmentConfig config = service.config();
        if (!villageActionsEnabled(config)
                || !config.villageActions().trackRaidVictories()
                || !config.worldEnabled(event.getWorld().getName())) {
            return;
        }

        // Computed once before the loop, so every winner's record shares the same target id;
        // ineligible winners are skipped one by one.
        UUID targetId = raidTargetId(event.getRaid(), event.getWorld().getName());
        for (Player winner : event.getWinners()) {
            if (!eligibility.isSurvivalLike(winner, config)) {
                continue;
            }

            service.recordAction(
                    winner.getUniqueId(),
                    winner.getName(),
                    AlignmentAction.VILLAGE_RAID_VICTORY,
                    targetId,
                    "Village raid",
                    event.getWorld().getName(),
                    "Completed village raid at " + locationDescription(event.getRaid().getLocation()),
                    false);
        }
    }

    /**
     * Only cures count, and only when the entity that transformed is a zombie villager.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTransform(EntityTransformEvent event) {
        AlignmentConfig config = service.config();
        if (!villageActionsEnabled(config)
                || !config.villageActions().trackZombieVillagerCures()
                || event.getTransformReason() != EntityTransformEvent.TransformReason.CURED
                || !(event.getEntity() instanceof ZombieVillager zombieVillager)) {
            return;
        }

        OfflinePlayer conversionPlayer = zombieVillager.getConversionPlayer();
        if (conversionPlayer == null) {
            return;
        }

        // The conversion player may be offline; Bukkit.getPlayer then returns null and nothing is
        // scored.
        Player player = Bukkit.getPlayer(conversionPlayer.getUniqueId());
        if (player == null || !eligibility.isSurvivalLike(player, config)) {
            return;
        }

        // The record targets the new villager produced by the cure, not the zombie that
        // disappeared.
        Entity transformedEntity = event.getTransformedEntity();
        service.recordAction(
                player.getUniqueId(),
                player.getName(),
                AlignmentAction.CURED_ZOMBIE_VILLAGER,
                transformedEntity.getUniqueId(),
                entityName(transformedEntity, "Villager"),
                transformedEntity.getWorld().getName(),
                "Cured a zombie villager",
                true);
    }

    private void handleVillagerDamage(Villager villager, Entity responsibleEntity, AlignmentConfig config) {
        if (responsibleEntity instanceof Player attacker) {
            if (config.villageActions().trackVillagerDamage()
                    && eligibility.isSurvivalLike(attacker, config)) {
                service.recordAction(
                        attacker.getUniqueId(),
                        attacker.getName(),
                        AlignmentAction.ATTACKED_VILLAGER,
                        villager.getUniqueId(),
                        entityName(villager, "Villager"),
                        villager.getWorld().getName(),
                        "Attacked " + entityName(villager, "a villager"),
                        true);
            }
            // A player attacker always returns here, even with villager-damage tracking off, so a
            // player is never stored as a village threat.
            return;
        }

        // Hostile mob hits are stored with the current time and the memory window, which
        // onEntityDeath later uses to credit whoever kills that mob.
        if (config.villageActions().trackVillageDefense()
                && hostileMobClassifier.isHostileMob(responsibleEntity, config)) {
            service.villageThreatTracker().recordThreat(
                    new RecentVillageThreatTracker.VillageThreatRecord(
                            responsibleEntity.getUniqueId(),
                            resolver.displayName(responsibleEntity),
                            villager.getUniqueId(),
                            entityName(villager, "Villager"),
                            villager.getWorld().getName(),
                            System.currentTimeMillis()),
                    config.tracking().hostileMobMemoryMillis());
        }
    }

    private void handleIronGolemDamage(IronGolem golem, Entity responsibleEntity, AlignmentConfig config) {
        // Player-built golems, non-player attackers and ineligible players are all excluded before
        // the more costly villager search.
        if (!config.villageActions().trackVillageGolemDamage()
                || golem.isPlayerCreated()
                || !(responsibleEntity instanceof Player attacker)
                || !eligibility.isSurvivalLike(attacker, config)) {
            return;
        }

        // A golem counts as a village golem only when a live villager is within the search box
        // around it.
        if (nearestVillageVillager(golem.getLocation(), config).isEmpty()) {
            return;
        }

        service.recordAction(
                attacker.getUniqueId(),
                attacker.getName(),
                AlignmentAction.DAMAGED_VILLAGE_GOLEM,
                golem.getUniqueId(),
                entityName(golem, "Iron Golem"),
                golem.getWorld().getName(),
                "Damaged village iron golem",
                true);
    }

    /**
     * Holds the config checks for both healing handlers, including whether the healing happened in
     * an enabled world.
     */
    private void scoreHealedVillagers(Player healer, Collection<LivingEntity> affectedEntities, String worldName) {
        AlignmentConfig config = service.config();
        if (!villageActionsEnabled(config)
                || !config.villageActions().trackVillagerHealing()
                || !eligibility.isSurvivalLike(healer, config)
                || !config.worldEnabled(worldName)) {
            return;
        }

        // Each living villager hit makes its own record, so one splash that reaches three
        // villagers gives three scores; dead villagers and other entities are skipped.
        for (LivingEntity entity : affectedEntities) {
            if (!(entity instanceof Villager villager) || villager.isDead()) {
                continue;
            }

            service.recordAction(
                    healer.getUniqueId(),
                    healer.getName(),
                    AlignmentAction.HEALED_VILLAGER,
                    villager.getUniqueId(),
                    entityName(villager, "Villager"),
                    worldName,
                    "Healed " + entityName(villager, "a villager"),
                    true);
        }
    }

    private boolean villageActionsEnabled(AlignmentConfig config) {
        return config.enabled() && config.villageActions().enabled();
    }

    /**
     * Returns empty for a location with no world or in a disabled world; otherwise it returns the
     * closest live, valid villager.
     */
    private Optional<Villager> nearestVillageVillager(Location location, AlignmentConfig config) {
        if (location.getWorld() == null || !config.worldEnabled(location.getWorld().getName())) {
            return Optional.empty();
        }

        double radius = config.villageActions().radius();
        double verticalLimit = config.villageActions().verticalLimit();
        // radius is the half-width on x and z and verticalLimit the half-height on y, so 32 and 8
        // search a 64 by 16 by 64 box. Ranking by squared distance keeps the same order without
        // square roots.
        return location.getWorld()
                .getNearbyEntitiesByType(Villager.class, location, radius, verticalLimit, radius,
                        villager -> !villager.isDead() && villager.isValid())
                .stream()
                .min(Comparator.comparingDouble(villager -> villager.getLocation().distanceSquared(location)));
    }

    /**
     * Moves from the block's corner to its middle; block 10, 64, -3 gives 10.5, 64.5, -2.5.
     */
    private Location center(Block block) {
        return block.getLocation().add(0.5, 0.5, 0.5);
    }

    private boolean hasHealingEffect(Collection<PotionEffect> effects) {
        return effects.stream().anyMatch(effect ->
                effect.getType().equals(PotionEffectType.INSTANT_HEALTH)
                        || effect.getType().equals(PotionEffectType.REGENERATION));
    }

    /**
     * Builds a name-based UUID from the world and the raid's block position, so repeat calls for
     * the same raid give the same id. A raid at 100, 64, -20 in world hashes the text
     * alignments:raid:world:100:64:-20.
     */
    private UUID raidTargetId(Raid raid, String worldName) {
        Location location = raid.getLocation();
        return UUID.nameUUIDFromBytes((
                "alignments:raid:"
                        + worldName
                        + ":"
                        + location.getBlockX()
                        + ":"
                        + location.getBlockY()
                        + ":"
                        + location.getBlockZ()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Uses the fallback when the resolver returns a null or blank display name.
     */
    private String entityName(Entity entity, String fallback) {
        String displayName = resolver.displayName(entity);
        return displayName == null || displayName.isBlank() ? fallback : displayName;
    }

    /**
     * Produces text such as world 100,64,-20 from the world name and block coordinates.
     */
    private String locationDescription(Location location) {
        return location.getWorld().getName()
                + " "
                + location.getBlockX()
                + ","
                + location.getBlockY()
                + ","
                + location.getBlockZ();
    }
}
