/*
 * Drives each feature of the mod end to end through a Scene: a server over a temporary save with
 * one player. In that server villagers get rolled marks, bites spread infection, and marked
 * villagers become werewolf or vampire creatures at night and come back by day. Deaths, cures,
 * heritage and growth carry over between the two forms. Each test opens its own Scene in
 * try-with-resources so the server stops afterwards, moves time with night(), day() and tick(),
 * and checks the world through all() and only(). The mod loads once through Scene.MODS, so its
 * listeners are shared by all these tests.
 */
package com.fenvitra.mcabewitchment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoublePredicate;

import org.junit.jupiter.api.Test;

import fabric.net.conczin.mca.block.BlocksMCA;
import fabric.net.conczin.mca.block.TombstoneBlock;
import fabric.net.conczin.mca.entity.VillagerEntityMCA;
import fabric.net.conczin.mca.entity.ai.Memories;
import moriyashiine.bewitchment.common.entity.living.VampireEntity;
import moriyashiine.bewitchment.common.entity.living.WerewolfEntity;
import moriyashiine.bewitchment.common.registry.BWComponents;
import moriyashiine.bewitchment.common.registry.BWEntityTypes;
import moriyashiine.bewitchment.common.registry.BWTransformations;
import net.minecraft.class_1267;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_3417;
import virtuoel.pehkui.api.ScaleTypes;

/** One test for each job of the mod, run from the launcher's load through the host's events. */
class JobsTest {
    @Test
    void startCreatesTheEntrypointOfFabricModJson() {
        // Reading Scene.MODS runs the one-time load, so this passes even when it runs first;
        // exactly one entrypoint is expected, and it must be the mod's class.
        assertEquals(1, Scene.MODS.size());
        assertTrue(Scene.MODS.get(0) instanceof MCABewitchmentCompat);
    }

    /**
     * Counts up from 0 and returns the first seed whose first nextDouble from java.util.Random
     * passes the predicate. The loop has no bound, so a predicate that no double in [0, 1) can
     * pass never returns.
     */
    static long seedWhereFirstRoll(DoublePredicate roll) {
        long seed = 0;
        while (!roll.test(new Random(seed).nextDouble())) {
            seed++;
        }
        return seed;
    }

    @Test
    void anAdultRollsItsMarkOnceAndABabyWaitsForHeritage() throws Exception {
        try (Scene scene = new Scene()) {
            // The seed goes on the world's field_9229 before spawning, so a first draw from it
            // falls below 0.10, which the test expects to give is_werewolf beside bw_checked.
            scene.world.field_9229.setSeed(seedWhereFirstRoll(roll -> roll < 0.10));
            VillagerEntityMCA adult = scene.spawn(VillagerEntityMCA.TYPE.method_5883(scene.world));
            assertEquals(Set.of("bw_checked", "is_werewolf"), adult.method_5752());

            // Now the draw lands in [0.10, 0.20). Reloading the adult keeps is_werewolf, since
            // bw_checked means it is not rolled again, while a new villager rolls and gets
            // is_vampire.
            scene.world.field_9229.setSeed(seedWhereFirstRoll(roll -> roll >= 0.10 && roll < 0.20));
            assertEquals(Set.of("bw_checked", "is_werewolf"), scene.reload(adult).method_5752());
            assertEquals(Set.of("bw_checked", "is_vampire"), scene.spawn(VillagerEntityMCA.TYPE.method_5883(scene.world)).method_5752());

            VillagerEntityMCA baby = VillagerEntityMCA.TYPE.method_5883(scene.world);
            // An age of -24000 makes a baby; on spawn it gets only bw_checked, and its type is
            // left to the heritage step tested in aBabyTakesItsParentsType.
            baby.setAge(-24000);
            assertEquals(Set.of("bw_checked"), scene.spawn(baby).method_5752());
        }
    }

    @Test
    void aBiteInfectsVillagersAndTransformsHumanPlayers() throws Exception {
        try (Scene scene = new Scene()) {
            VillagerEntityMCA villager = scene.villager();
            VampireEntity vampire = scene.spawn(BWEntityTypes.VAMPIRE.method_5883(scene.world));
            // The vampire's hit must land and leave 18 health, add infected_vampire and write the
            // mod's state file into the save.
            assertTrue(villager.method_5643(new class_1282(vampire), 2.0F));
            assertEquals(18.0F, villager.method_6032());
            assertTrue(villager.method_5752().contains("infected_vampire"));
            assertTrue(Files.exists(scene.stateFile()));

            // A werewolf bite on a villager already infected by a vampire must not add
            // infected_werewolf.
            villager.method_5643(new class_1282(scene.spawn(BWEntityTypes.WEREWOLF.method_5883(scene.world))), 1.0F);
            assertFalse(villager.method_5752().contains("infected_werewolf"));

            // A human player bitten by a vampire takes on the vampire transformation, and that
            // player's own hit then infects a second villager.
            scene.player.method_5643(new class_1282(vampire), 1.0F);
            assertEquals(BWTransformations.VAMPIRE, BWComponents.TRANSFORMATION_COMPONENT.get(scene.player).getTransformation());
            VillagerEntityMCA bitten = scene.villager();
            bitten.method_5643(new class_1282(scene.player), 1.0F);
            assertTrue(bitten.method_5752().contains("infected_vampire"));
        }
    }

    @Test
    void aMarkedVillagerBecomesACreatureInItsPlaceAtNight() throws Exception {
        try (Scene scene = new Scene()) {
            VillagerEntityMCA villager = scene.villager("is_werewolf");
            // Moving off the spot Scene.create uses proves the werewolf appears on the villager's
            // own block, (5, 0, 7).
            villager.method_5808(5, 0, 7, 0, 0);
            scene.night();
            assertTrue(villager.method_31481());
            assertEquals(new class_2338(5, 0, 7), scene.only(WerewolfEntity.class).method_24515());
        }
    }

    @Test
    void theSameVillagerComesBackInTheMorning() throws Exception {
        try (Scene scene = new Scene()) {
            UUID friend = UUID.randomUUID();
            VillagerEntityMCA villager = scene.create("is_vampire");
            // Hearts, age and later position get distinct values so each can be checked on the
            // returning villager: 30 hearts for a random friend, age 1200.
            villager.getVillagerBrain().getMemories().put(friend, new Memories(friend, 30));
            villager.setAge(1200);
            scene.spawn(villager);
            scene.night();
            VampireEntity vampire = scene.only(VampireEntity.class);
            // Moving the creature before day shows the villager returns where the creature stood,
            // (9, 0, 9).
            vampire.method_5808(9, 0, 9, 0, 0);
            scene.day();

            VillagerEntityMCA back = scene.only(VillagerEntityMCA.class);
            assertTrue(vampire.method_31481());
            assertEquals(villager.method_5667(), back.method_5667());
            assertEquals(villager.method_5477().getString(), back.method_5477().getString());
            assertEquals(30, back.getVillagerBrain().getMemories().get(friend).getHearts());
            assertEquals(1200, back.method_5618());
            assertEquals(new class_2338(9, 0, 9), back.method_24515());
        }
    }

    @Test
    void peacefulRevertsEveryCreatureAndTransformsNone() throws Exception {
        try (Scene scene = new Scene()) {
            VillagerEntityMCA villager = scene.villager("is_werewolf");
            scene.night();
            WerewolfEntity werewolf = scene.only(WerewolfEntity.class);
            // The creature is 1000 blocks from the player, so reverting under field_5801
            // difficulty after one tick does not need a player nearby.
            werewolf.method_5808(1000, 0, 0, 0, 0);
            scene.server.setDifficulty(class_1267.field_5801);
            scene.tick(1);
            assertTrue(werewolf.method_31481());
            assertEquals(villager.method_5667(), scene.only(VillagerEntityMCA.class).method_5667());

            // A further night under that difficulty must produce no werewolf at all.
            scene.night();
            assertTrue(scene.all(WerewolfEntity.class).isEmpty());
        }
    }

    @Test
    void aGoldenAppleCuresTheCreature() throws Exception {
        try (Scene scene = new Scene()) {
            VillagerEntityMCA villager = scene.villager("is_werewolf");
            scene.night();
            WerewolfEntity werewolf = scene.only(WerewolfEntity.class);
            // Two field_8463 items let the test see that the cure uses exactly one: the count
            // drops to 1.
            class_1799 apples = new class_1799(class_1802.field_8463, 2);
            scene.player.setStackInHand(class_1268.MAIN_HAND, apples);

            // Interacting returns field_5812 and swaps the creature for its villager with the same
            // UUID and only bw_checked left. It also plays one field_20614 sound and sends the
            // player one message.
            assertEquals(class_1269.field_5812, scene.player.interact(werewolf, class_1268.MAIN_HAND));
            VillagerEntityMCA cured = scene.only(VillagerEntityMCA.class);
            assertEquals(villager.method_5667(), cured.method_5667());
            assertEquals(Set.of("bw_checked"), cured.method_5752());
            assertTrue(werewolf.method_31481());
            assertEquals(1, apples.getCount());
            assertEquals(List.of(class_3417.field_20614), scene.world.playedSounds);
            assertEquals(1, scene.player.messages.size());
        }
    }

    @Test
    void aCreaturesDeathGoesToItsVillagerAndATombstone() throws Exception {
        try (Scene scene = new Scene()) {
            // Stone under (2, 0, 0), where Scene.create puts the villager, gives the tombstone
            // ground; RulesTest shows that without ground no block is placed.
            scene.ground(2, 0);
            VillagerEntityMCA villager = scene.villager("is_werewolf");
            scene.night();
            WerewolfEntity werewolf = scene.only(WerewolfEntity.class);

            // The fatal 50 damage goes to the villager instead. The creature is removed with 1.0
            // health left, no villager remains, and a CROSS_HEADSTONE, the configured default,
            // holds the villager's name.
            assertTrue(werewolf.method_5643(new class_1282(scene.player), 50.0F));
            assertTrue(werewolf.method_31481());
            assertEquals(1.0F, werewolf.method_6032());
            assertTrue(scene.all(VillagerEntityMCA.class).isEmpty());
            class_2338 grave = new class_2338(2, 0, 0);
            assertSame(BlocksMCA.CROSS_HEADSTONE.get(), scene.world.method_8320(grave).block());
            TombstoneBlock.Data data = (TombstoneBlock.Data) scene.world.method_8321(grave);
            assertEquals(villager.method_5477().getString(), data.getEntityName().orElseThrow().getString());
        }
    }

    @Test
    void aBabyTakesItsParentsType() throws Exception {
        try (Scene scene = new Scene()) {
            // One parent is a marked villager and the other a werewolf creature; one tick lets the
            // waiting heritage check run.
            UUID father = scene.villager("is_werewolf").method_5667();
            UUID mother = scene.spawn(BWEntityTypes.WEREWOLF.method_5883(scene.world)).method_5667();
            VillagerEntityMCA child = VillagerEntityMCA.TYPE.method_5883(scene.world);
            child.setAge(-24000);
            child.getRelationships().getFamilyEntry().setParents(father, mother);
            scene.spawn(child);
            scene.tick(1);
            assertEquals(Set.of("bw_checked", "bw_heritage_checked", "is_werewolf"), child.method_5752());
        }
    }

    @Test
    void aCreatureMadeFromAChildGrowsUp() throws Exception {
        try (Scene scene = new Scene()) {
            // The creature made from a baby is expected at 0.5 on Pehkui's base scale.
            scene.villager("is_werewolf").setAge(-24000);
            scene.night();
            WerewolfEntity werewolf = scene.only(WerewolfEntity.class);
            assertEquals(0.5F, ScaleTypes.BASE.getScaleData(werewolf).getScale());

            // Its chunk unloads for a growth run and loads again: the growth goes on.
            scene.world.removeEntity(werewolf);
            // 20 ticks out of the world plus 24000 after respawning must together bring the scale
            // to 1.0.
            scene.tick(20);
            scene.spawn(werewolf);
            // The player is away during the long run and back for day(); the villager that returns
            // is expected to have age 0.
            scene.player.method_5808(1000, 0, 0, 0, 0);
            scene.tick(24000);
            assertEquals(1.0F, ScaleTypes.BASE.getScaleData(werewolf).getScale());
            scene.player.method_5808(0, 0, 0, 0, 0);
            scene.day();
            assertEquals(0, scene.only(VillagerEntityMCA.class).method_5618());
        }
    }

    @Test
    void backupsComeBackWithTheSaveAndOnlyWithIt() throws Exception {
        Path save = Files.createTempDirectory("save");
        UUID villager;
        UUID creature;
        // This first Scene closes before the others open, so whatever the night stored must be in
        // that save folder.
        try (Scene scene = new Scene(save)) {
            villager = scene.villager("is_werewolf").method_5667();
            scene.night();
            creature = scene.only(WerewolfEntity.class).method_5667();
        }
        // A fresh folder with a werewolf of the same UUID holds no stored villager for it, so day
        // brings none back.
        try (Scene other = new Scene()) {
            other.werewolf(creature);
            other.day();
            assertTrue(other.all(VillagerEntityMCA.class).isEmpty());
        }
        // Reopening the first save gives the same creature UUID its villager back.
        try (Scene again = new Scene(save)) {
            again.werewolf(creature);
            again.day();
            assertEquals(villager, again.only(VillagerEntityMCA.class).method_5667());
        }
    }

    @Test
    void overflowedHeartsAreMendedOnLoad() throws Exception {
        try (Scene scene = new Scene()) {
            UUID friend = UUID.randomUUID();
            VillagerEntityMCA villager = scene.create();
            // Hearts near Integer.MAX_VALUE are expected to be mended to 48 when the villager
            // spawns.
            villager.getVillagerBrain().getMemories().put(friend, new Memories(friend, Integer.MAX_VALUE - 10));
            scene.spawn(villager);
            assertEquals(48, villager.getVillagerBrain().getMemories().get(friend).getHearts());
        }
    }

    @Test
    void everyStageOfAVillagerIsDiagnosed() throws Exception {
        try (Scene scene = new Scene()) {
            // Scene.log captures System.err while the action runs, so the transform, revert and
            // fatal-damage diagnostics land in one string; the first assertion prints it on
            // failure.
            String log = Scene.log(() -> {
                scene.villager("is_werewolf");
                scene.night();
                scene.day();
                scene.night();
                scene.only(WerewolfEntity.class).method_5643(new class_1282(scene.player), 50.0F);
            });
            assertTrue(log.contains("[MCA_DIAG] stage=BEFORE_TRANSFORM"), log);
            assertTrue(log.contains("[MCA_DIAG] stage=DAY_REVERT_AFTER_SPAWN"));
            assertTrue(log.contains("[MCA_DIAG] stage=AFTER_FATAL_DAMAGE"));
        }
    }

    @Test
    void idIsInTheModsNamespace() {
        assertEquals("mca-bewitchment-compat:cure", MCABewitchmentCompat.id("cure").toString());
    }
}
