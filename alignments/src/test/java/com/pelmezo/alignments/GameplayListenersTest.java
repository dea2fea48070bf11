/*
 * Raises Bukkit events on a running TestServer and checks which action keys each player gains,
 * covering PvP, mob kills that protect or save players, healing potions and clouds, villages and
 * raids, join and quit handling, and the service's scoring limits. start builds the server from
 * optional config text and keeps the world named world; at, hit and kill place entities on one row
 * and raise damage or death events. Results are read through test.actions or profile history.
 */
package com.pelmezo.alignments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Raid;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Raider;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.entity.ZombieVillager;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.raid.RaidFinishEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gameplay scoring from events the stand-in server delivers to the listeners AlignmentsPlugin registers. */
class GameplayListenersTest {
    @TempDir
    Path folder;
    private TestServer test;
    private World world;

    /**
     * Each test calls this first with its config; stop closes the server stored here.
     */
    private TestServer start(String config) throws Exception {
        test = new TestServer(folder, config);
        world = test.server.getWorld("world");
        return test;
    }

    @AfterEach
    void stop() {
        test.close();
    }

    /**
     * Every entity sits at y 64, z 0, so x alone sets the distances, such as a bell at 200 being
     * far from the village.
     */
    private Location at(double x) {
        return new Location(world, x, 64.0, 0.0);
    }

    private void hit(Entity damager, Entity victim, double damage) {
        test.call(new EntityDamageByEntityEvent(damager, victim, damage));
    }

    /**
     * The killer is set before health drops to zero so the death event can credit them; players
     * get PlayerDeathEvent, other entities EntityDeathEvent.
     */
    private void kill(LivingEntity entity, Player killer) {
        entity.setKiller(killer);
        entity.setHealth(0.0);
        test.call(entity instanceof Player player ? new PlayerDeathEvent(player) : new EntityDeathEvent(entity));
    }

    @Test
    void pvpScoresUnprovokedDamageKillsRetaliationAndBetrayal() throws Exception {
        // Arena is PvP-disabled, used at the end of the test.
        start("tracking:\n  pvp-disabled-worlds: [arena]\n");
        Player alex = test.join("Alex");
        Player bob = test.join("Bob");
        Player carol = test.join("Carol");

        // Alex strikes first: Bob's return hit earns nothing and his kill of Alex is retaliatory.
        hit(alex, bob, 5.0);
        hit(bob, alex, 5.0);
        kill(alex, bob);
        assertEquals(List.of("unprovoked-pvp-damage"), test.actions(alex));
        assertEquals(List.of("retaliatory-player-kill"), test.actions(bob));

        // Bob never hurt Carol, so her kill is unprovoked.
        kill(bob, carol);
        assertEquals(List.of("unprovoked-player-kill"), test.actions(carol));

        Player frank = test.join("Frank");
        // After Carol heals Frank, a 0.5 hit records nothing while a 3.0 hit is recorded as
        // betrayal.
        test.service().recordAction(carol.getUniqueId(), "Carol", AlignmentAction.HEALED_PLAYER, frank.getUniqueId(), "Frank", "world", "Healed Frank", true);
        hit(carol, frank, 0.5);
        assertEquals(List.of("unprovoked-player-kill", "healed-player"), test.actions(carol));
        hit(carol, frank, 3.0);
        assertEquals(List.of("unprovoked-player-kill", "healed-player", "betrayal"), test.actions(carol));

        Player dave = test.join("Dave");
        Player erin = test.join("Erin");
        // In the PvP-disabled arena neither the hit nor the kill is recorded for Dave.
        dave.teleport(new Location(test.server.createWorld("arena"), 0, 64, 0));
        erin.teleport(new Location(test.server.getWorld("arena"), 1, 64, 0));
        hit(dave, erin, 5.0);
        kill(erin, dave);
        assertEquals(List.of(), test.actions(dave));
    }

    @Test
    void killingAMobThatHurtAPlayerProtectsOrSavesThem() throws Exception {
        start(null);
        Player alex = test.join("Alex");
        Player bob = test.join("Bob");
        Player carol = test.join("Carol");

        // The zombie's attack on Alex is remembered against the zombie and credited to whoever
        // kills it as protection.
        Monster zombie = new Monster(EntityType.ZOMBIE, at(3));
        hit(zombie, alex, 5.0);
        kill(zombie, bob);
        assertEquals(List.of("protected-player"), test.actions(bob));

        // Carol starts at 8 health before the skeleton's 5 damage, making Bob's kill a save rather
        // than protection; here the credit comes through Bob's arrow, with no killer set.
        carol.setHealth(8.0);
        Monster skeleton = new Monster(EntityType.SKELETON, at(4));
        hit(skeleton, carol, 5.0);
        hit(new Arrow(at(5), bob), skeleton, 6.0);
        skeleton.setHealth(0.0);
        test.call(new EntityDeathEvent(skeleton));
        assertEquals(List.of("protected-player", "saved-player"), test.actions(bob));

        // Damage from a wolf built with Dave credits Dave when the spider dies.
        Player dave = test.join("Dave");
        Monster spider = new Monster(EntityType.SPIDER, at(6));
        hit(spider, alex, 2.0);
        hit(new Wolf(at(7), dave), spider, 6.0);
        test.call(new EntityDeathEvent(spider));
        assertEquals(List.of("protected-player"), test.actions(dave));

        // Within the same-mob cooldown, further deaths of this spider, even a direct kill by Dave
        // after it hurt Carol, add no credit.
        hit(spider, carol, 2.0);
        test.call(new EntityDeathEvent(spider));
        kill(spider, dave);
        assertEquals(List.of("protected-player"), test.actions(dave), "one credit per mob within the same-mob cooldown");

        // A mob with no recorded attack on a player gives no credit.
        Monster husk = new Monster(EntityType.HUSK, at(8));
        kill(husk, dave);
        assertEquals(List.of("protected-player"), test.actions(dave), "a mob that hurt nobody gives no credit");
    }

    @Test
    void criticalHealthCountsAbsorptionUnlessConfiguredNot() throws Exception {
        // Counting Alex's 10 absorption would keep him clear of the 4.0 threshold; with absorption
        // excluded, Bob's kill becomes a save.
        start("tracking:\n  include-absorption-in-critical-check: false\n  critical-health-threshold: 4.0\n");
        Player alex = test.join("Alex");
        Player bob = test.join("Bob");
        alex.setHealth(8.0);
        alex.setAbsorptionAmount(10.0);
        Monster zombie = new Monster(EntityType.ZOMBIE, at(3));
        hit(zombie, alex, 4.0);
        kill(zombie, bob);
        assertEquals(List.of("saved-player"), test.actions(bob));
    }

    @Test
    void healingSplashesAndCloudsScoreTheHealerPerOtherPlayer() throws Exception {
        start(null);
        Player alex = test.join("Alex");
        Player bob = test.join("Bob");
        Player carol = test.join("Carol");
        // Instant health at amplifier 0 for one tick.
        List<PotionEffect> healing = List.of(new PotionEffect(PotionEffectType.INSTANT_HEALTH, 1, 0));

        // Alex's splash reaches Alex and Bob, but only Bob counts: the healer is not scored for
        // healing themselves, and the entry targets Bob.
        test.call(new PotionSplashEvent(new ThrownPotion(at(1), alex, healing), List.of(alex, bob)));
        assertEquals(List.of("healed-player"), test.actions(alex));
        assertEquals(bob.getUniqueId(), test.profile(alex).recentHistory().getFirst().targetUuid());

        // A regeneration cloud from Alex on Carol adds a heal; Bob's poison splash adds nothing
        // for him.
        test.call(new AreaEffectCloudApplyEvent(new AreaEffectCloud(at(1), alex,
                List.of(new PotionEffect(PotionEffectType.REGENERATION, 100, 0))), List.of(carol)));
        test.call(new PotionSplashEvent(new ThrownPotion(at(1), bob,
                List.of(new PotionEffect(PotionEffectType.POISON, 100, 0))), List.of(carol)));
        assertEquals(List.of("healed-player", "healed-player"), test.actions(alex));
        assertEquals(List.of(), test.actions(bob));

        // With no custom effects, the cloud's base potion type alone makes it a healing cloud.
        AreaEffectCloud lingering = new AreaEffectCloud(at(1), bob, List.of());
        lingering.setBasePotionType(PotionType.REGENERATION);
        test.call(new AreaEffectCloudApplyEvent(lingering, List.of(carol)));
        assertEquals(List.of("healed-player"), test.actions(bob));
    }

    @Test
    void villageActionsScoreAttacksBlocksHealingDefenceRaidsAndCures() throws Exception {
        // A high hourly cap keeps Bob's run of positive village actions from being cut off by the
        // default limit.
        start("anti-abuse:\n  max-positive-score-gain-per-hour: 1000\n");
        Player alex = test.join("Alex");
        Player bob = test.join("Bob");
        Villager villager = new Villager(at(10));

        // Hitting the villager and the golem built with true count, the golem built with false
        // does not; a bell near the villager counts as village damage, stone and a far bell do
        // not.
        hit(alex, villager, 2.0);
        hit(alex, new IronGolem(at(12), true), 2.0);
        hit(alex, new IronGolem(at(14), false), 2.0);
        test.call(new BlockBreakEvent(new Block(world, 11, 64, 0, Material.BELL), alex));
        test.call(new BlockBreakEvent(new Block(world, 11, 64, 1, Material.STONE), alex));
        test.call(new BlockBreakEvent(new Block(world, 200, 64, 0, Material.BELL), alex));
        assertEquals(List.of("attacked-villager", "damaged-village-golem", "village-damage"), test.actions(alex));

        // Bob heals the villager, kills the zombie that hit it, kills a raider from the raid, wins
        // the raid and cures a zombie villager; both kills give protected-village and the drowned
        // transform gives nothing.
        test.call(new PotionSplashEvent(new ThrownPotion(at(10), bob,
                List.of(new PotionEffect(PotionEffectType.INSTANT_HEALTH, 1, 0))), List.of(villager)));
        Monster zombie = new Monster(EntityType.ZOMBIE, at(9));
        hit(zombie, villager, 3.0);
        kill(zombie, bob);
        Raid raid = new Raid(at(10));
        kill(new Raider(EntityType.PILLAGER, at(20), raid), bob);
        test.call(new RaidFinishEvent(raid, world, List.of(bob)));
        ZombieVillager patient = new ZombieVillager(at(11), bob);
        test.call(new EntityTransformEvent(patient, new Villager(at(11)), EntityTransformEvent.TransformReason.CURED));
        test.call(new EntityTransformEvent(new ZombieVillager(at(11), bob), new Villager(at(11)), EntityTransformEvent.TransformReason.DROWNED));
        assertEquals(List.of("healed-villager", "protected-village", "protected-village", "village-raid-victory", "cured-zombie-villager"),
                test.actions(bob));
        // The description names the protected entity and the attacker's type.
        assertEquals("Protected Villager from Zombie", test.profile(bob).recentHistory().get(1).humanReadableDescription());

        // A lingering cloud with base type HEALING on a villager also counts as healing it.
        AreaEffectCloud lingering = new AreaEffectCloud(at(10), alex, List.of());
        lingering.setBasePotionType(PotionType.HEALING);
        test.call(new AreaEffectCloudApplyEvent(lingering, List.of(villager)));
        assertEquals("healed-villager", test.actions(alex).getLast());
    }

    @Test
    void lifecycleRegistersRenamesGreetsAndDropsPendingMobAttacks() throws Exception {
        start("display:\n  show-on-join: true\n");
        // A Player built outside the server gives the same UUID as the Alex who joins next, so the
        // OldName profile is his and is renamed on join.
        UUID alexId = new Player("Alex", at(0)).getUniqueId();
        test.service().profileFor(alexId, "OldName", 0L);
        Player alex = test.join("Alex");
        assertEquals("Alex", test.profile(alex).lastKnownName());
        // With show-on-join the alignment line is the only join message.
        assertEquals(List.of("[Alignments] Your alignment: Selective True Neutral (Unproven)"), alex.messages());

        // Breaking any block marks activity, found within a one-second window.
        test.call(new BlockBreakEvent(new Block(world, 1, 64, 1, Material.STONE), alex));
        assertTrue(test.service().activityTracker().hasRecentActivity(alex.getUniqueId(), System.currentTimeMillis(), 1000L));

        // Each pass: the zombie hits Alex, then his death, world change or quit must drop that
        // pending attack so no later killer can consume it.
        Monster zombie = new Monster(EntityType.ZOMBIE, at(3));
        for (Runnable drop : List.<Runnable>of(
                () -> test.call(new PlayerDeathEvent(alex)),
                () -> test.call(new PlayerChangedWorldEvent(alex)),
                () -> test.server.quit(alex))) {
            hit(zombie, alex, 2.0);
            drop.run();
            // A random killer id with a one-minute window finds nothing.
            assertTrue(test.service().mobAttackTracker().consumeBestAttack(zombie.getUniqueId(), UUID.randomUUID(),
                    System.currentTimeMillis(), 60_000L).isEmpty());
        }
    }

    @Test
    void scoringRulesCooldownCapsSelfTargetsAndIneligiblePlayers() throws Exception {
        start("tracking:\n  disabled-worlds: [creative_world]\n");
        Player alex = test.join("Alex");
        UUID target = UUID.randomUUID();
        AlignmentService service = test.service();

        // The same target twice is refused the second time, the false flag lets a third through,
        // and targeting oneself is refused.
        assertTrue(service.recordAction(alex.getUniqueId(), "Alex", AlignmentAction.HEALED_PLAYER, target, "T", "world", "Healed", true));
        assertFalse(service.recordAction(alex.getUniqueId(), "Alex", AlignmentAction.HEALED_PLAYER, target, "T", "world", "Healed", true));
        assertTrue(service.recordAction(alex.getUniqueId(), "Alex", AlignmentAction.HEALED_PLAYER, target, "T", "world", "Healed", false));
        assertFalse(service.recordAction(alex.getUniqueId(), "Alex", AlignmentAction.HEALED_PLAYER, alex.getUniqueId(), "Alex", "world", "Self", true));

        // Loops until the hourly positive cap refuses a save; the total gained is exactly 50, with
        // history under 25 entries throughout.
        while (service.recordAction(alex.getUniqueId(), "Alex", AlignmentAction.SAVED_PLAYER, UUID.randomUUID(), "T", "world", "Saved", true)) {
            assertTrue(test.profile(alex).recentHistory().size() < 25);
        }
        assertEquals(50.0, test.profile(alex).recentHistory().stream().mapToDouble(entry -> entry.delta().positiveMagnitude()).sum(), 1e-9);
        // A player who never joined still gets a profile, and negative deltas are capped at 50 the
        // same way.
        UUID ghost = UUID.randomUUID();
        for (int i = 0; i < 10; i++) {
            service.recordAction(ghost, "Ghost", AlignmentAction.BETRAYAL, UUID.randomUUID(), "T", "world", "Betrayed", true);
        }
        assertEquals(50.0, service.profile(ghost).orElseThrow().recentHistory().stream().mapToDouble(entry -> entry.delta().negativeMagnitude()).sum(), 1e-9);

        // Creative, spectator, vanished metadata, NPC metadata and a disabled world each make an
        // attacker ineligible; adventure mode does not.
        Player victim = test.join("Victim");
        Player creative = test.join("Creative");
        creative.setGameMode(GameMode.CREATIVE);
        Player spectator = test.join("Spectator");
        spectator.setGameMode(GameMode.SPECTATOR);
        Player vanished = test.join("Vanished");
        vanished.setMetadata("vanished", new FixedMetadataValue(test.plugin(), true));
        Player npc = test.join("Npc");
        npc.setMetadata("NPC", new FixedMetadataValue(test.plugin(), true));
        Player elsewhere = test.join("Elsewhere");
        elsewhere.teleport(new Location(test.server.createWorld("creative_world"), 0, 64, 0));
        Player adventurer = test.join("Adventurer");
        adventurer.setGameMode(GameMode.ADVENTURE);
        for (Player attacker : List.of(creative, spectator, vanished, npc, elsewhere, adventurer)) {
            hit(attacker, attacker == elsewhere ? test.join("Other") : victim, 5.0);
        }
        for (Player ignored : List.of(creative, spectator, vanished, npc, elsewhere)) {
            assertEquals(List.of(), test.actions(ignored), ignored.getName());
        }
        assertEquals(List.of("unprovoked-pvp-damage"), test.actions(adventurer));
    }
}
