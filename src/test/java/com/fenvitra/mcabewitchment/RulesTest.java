/*
 * Checks the edge cases behind the jobs: when infection turns into transformation, which mark
 * wins, when the cure is refused, how a passed-on death is clamped and buried, and how stored
 * backups and heritage retries behave. A static block adds two listeners after the mod's own. One
 * records the damage villagers take and the other lets a villager named Undying refuse death, so
 * tests can watch and block what the mod forwards. Tests build the world through Scene and the
 * helpers kill, memories, child and type.
 */
package com.fenvitra.mcabewitchment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import fabric.net.conczin.mca.Config;
import fabric.net.conczin.mca.block.BlocksMCA;
import fabric.net.conczin.mca.block.TombstoneBlock;
import fabric.net.conczin.mca.entity.VillagerEntityMCA;
import moriyashiine.bewitchment.common.entity.living.VampireEntity;
import moriyashiine.bewitchment.common.entity.living.WerewolfEntity;
import moriyashiine.bewitchment.common.registry.BWComponents;
import moriyashiine.bewitchment.common.registry.BWEntityTypes;
import moriyashiine.bewitchment.common.registry.BWTransformations;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {
    /**
     * Holds, in order, the amounts the ALLOW_DAMAGE listener below sees for villagers. It is
     * static and shared by these tests, so a test reading it clears it first.
     */
    private static final List<Float> VILLAGER_HITS = new ArrayList<>();

    static {
        // Loaded first, so that the mod's listeners come before these two.
        Scene.MODS.size();
        // Records the amount and always allows the hit, so it only observes.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            if (entity instanceof VillagerEntityMCA) {
                VILLAGER_HITS.add(amount);
            }
            return true;
        });
        // A villager named "Undying" refuses its death, as another mod might.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
            if (!"Undying".equals(entity.method_5477().getString())) {
                return true;
            }
            // Health is set to 1.0 before refusing, so the refused entity stays alive.
            entity.method_6033(1.0F);
            return false;
        });
    }

    @Test
    void anInfectionTransformsOnlyADayAfterTheBiteAndBecomesAMark() throws Exception {
        try (Scene scene = new Scene()) {
            VillagerEntityMCA villager = scene.villager();
            VampireEntity biter = scene.spawn(BWEntityTypes.VAMPIRE.method_5883(scene.world));
            villager.method_5643(new class_1282(biter), 1.0F);
            biter.method_31472();
            // The first night is within a day of the bite, so the villager stays. After 24000 more
            // ticks the next night transforms it, and by day it is back with infected_vampire
            // replaced by is_vampire.
            scene.night();
            assertFalse(villager.method_31481());

            scene.tick(24000);
            scene.night();
            assertTrue(villager.method_31481());
            scene.day();
            assertEquals(Set.of("bw_checked", "is_vampire"), scene.only(VillagerEntityMCA.class).method_5752());
        }
    }

    @Test
    void bothMarksMakeAWerewolfAndNothingTransformsByDayOrFarFromPlayers() throws Exception {
        try (Scene scene = new Scene()) {
            // A villager with both marks becomes a werewolf and no vampire. The one at x = 260 is
            // too far from the player at the origin and stays, and nothing changes by day.
            VillagerEntityMCA near = scene.villager("is_werewolf", "is_vampire");
            VillagerEntityMCA far = scene.villager("is_vampire");
            far.method_5808(260, 0, 0, 0, 0);
            scene.day();
            assertFalse(near.method_31481());

            scene.night();
            assertTrue(near.method_31481());
            assertFalse(far.method_31481());
            scene.only(WerewolfEntity.class);
            assertTrue(scene.all(VampireEntity.class).isEmpty());
        }
    }

    @Test
    void theCureNeedsAnAppleAndABackupAndKeepsAllWhenTheSpawnIsRefused() throws Exception {
        try (Scene scene = new Scene()) {
            VillagerEntityMCA villager = scene.villager("is_werewolf");
            scene.night();
            WerewolfEntity werewolf = scene.only(WerewolfEntity.class);
            WerewolfEntity stranger = scene.spawn(BWEntityTypes.WEREWOLF.method_5883(scene.world));
            class_1799 apple = new class_1799(class_1802.field_8367, 1);
            // A new class_1792 item on the creature, and a field_8367 apple on a werewolf that has
            // no backup, both return field_5811.
            scene.player.setStackInHand(class_1268.MAIN_HAND, new class_1799(new class_1792(), 1));
            assertEquals(class_1269.field_5811, scene.player.interact(werewolf, class_1268.MAIN_HAND));
            scene.player.setStackInHand(class_1268.MAIN_HAND, apple);
            assertEquals(class_1269.field_5811, scene.player.interact(stranger, class_1268.MAIN_HAND));

            // A villager already holding the creature's UUID makes the cure's spawn fail:
            // field_5814 comes back, the creature stays and the apple is kept.
            VillagerEntityMCA blocker = scene.create();
            blocker.method_5826(villager.method_5667());
            scene.spawn(blocker);
            assertEquals(class_1269.field_5814, scene.player.interact(werewolf, class_1268.MAIN_HAND));
            assertFalse(werewolf.method_31481());
            assertEquals(1, apple.getCount());

            blocker.method_31472();
            // With the blocker gone the cure succeeds, and in creative mode the apple count stays
            // at 1.
            scene.player.setCreative(true);
            assertEquals(class_1269.field_5812, scene.player.interact(werewolf, class_1268.MAIN_HAND));
            assertEquals(1, apple.getCount());
        }
    }

    /** Kills the creature standing where the villager stood at nightfall. */
    private static void kill(Scene scene, VillagerEntityMCA villager, float damage) {
        for (WerewolfEntity werewolf : scene.all(WerewolfEntity.class)) {
            // Creatures are matched by block position, so each villager needs its own block.
            if (werewolf.method_24515().equals(villager.method_24515())) {
                // Health is first cut to at most damage, so the hit is always fatal: with damage
                // 0.3, health becomes 0.3 and the 0.3 hit ends it.
                werewolf.method_6033(Math.min(werewolf.method_6032(), damage));
                werewolf.method_5643(new class_1282(scene.player), damage);
            }
        }
    }

    @Test
    void theTransferredHitIsClampedAndTheTombstoneIsTheConfiguredOne() throws Exception {
        // A bare name and one with mca: both give GRAVESTONE, while an unknown name or a blank
        // falls back to CROSS_HEADSTONE.
        Map<String, class_2248> headstones = Map.of(
                "gravestone", BlocksMCA.GRAVESTONE.get(),
                "mca:gravestone", BlocksMCA.GRAVESTONE.get(),
                "unknown", BlocksMCA.CROSS_HEADSTONE.get(),
                " ", BlocksMCA.CROSS_HEADSTONE.get());
        try (Scene scene = new Scene()) {
            // Map.of has no fixed order, so villager i gets the i-th key and stands at x = 10 * i
            // over its own ground.
            List<String> types = new ArrayList<>(headstones.keySet());
            List<VillagerEntityMCA> villagers = new ArrayList<>();
            for (int i = 0; i < types.size(); i++) {
                scene.ground(10 * i, 0);
                villagers.add(scene.villager("is_werewolf"));
                villagers.get(i).method_5808(10 * i, 0, 0, 0, 0);
            }
            // This villager at x = 100 has no ground, and its death must add no block at all.
            VillagerEntityMCA unsupported = scene.villager("is_werewolf");
            unsupported.method_5808(100, 0, 0, 0, 0);
            scene.night();

            // Cleared after nightfall, so only the hits the kills pass on are recorded.
            VILLAGER_HITS.clear();
            for (int i = 0; i < types.size(); i++) {
                Config.getInstance().defaultHeadstoneType = types.get(i);
                // The first kill uses 12.5 and the rest 0.3; the villager is expected to take 4.0
                // and then 1.0 each. The config is set before each kill, so each grave follows its
                // own value.
                kill(scene, villagers.get(i), i == 0 ? 12.5F : 0.3F);
                assertSame(headstones.get(types.get(i)), scene.world.method_8320(new class_2338(10 * i, 0, 0)).block(), types.get(i));
            }
            assertEquals(List.of(4.0F, 1.0F, 1.0F, 1.0F), VILLAGER_HITS);

            int blocks = scene.world.blockPositions().size();
            kill(scene, unsupported, 50.0F);
            assertEquals(blocks, scene.world.blockPositions().size());
        } finally {
            // Config is one shared instance, so the default is restored even when an assertion
            // fails; otherwise later tests would see the wrong headstone.
            Config.getInstance().defaultHeadstoneType = "cross_headstone";
        }
    }

    private static long tombstones(Scene scene) {
        // Counts the placed blocks whose method_8321 result is a TombstoneBlock.Data.
        return scene.world.blockPositions().stream().filter(pos -> scene.world.method_8321(pos) instanceof TombstoneBlock.Data).count();
    }

    @Test
    void noTombstoneIsAddedWhereMcaAlreadyHoldsTheVillagersName() throws Exception {
        try (Scene scene = new Scene()) {
            scene.ground(2, 0);
            scene.ground(2, 20);
            VillagerEntityMCA laidByMca = scene.villager("is_werewolf");
            VillagerEntityMCA alreadyBuried = scene.villager("is_werewolf");
            alreadyBuried.method_5808(2, 0, 20, 0, 0);
            // laidByMca has an empty gravestone near it at (4, 0, 2), while alreadyBuried's name
            // is already on the gravestone at (2, 0, 50).
            class_2338 emptyGrave = new class_2338(4, 0, 2);
            scene.world.method_8501(emptyGrave, BlocksMCA.GRAVESTONE.get().method_9564());
            class_2338 oldGrave = new class_2338(2, 0, 50);
            scene.world.method_8501(oldGrave, BlocksMCA.GRAVESTONE.get().method_9564());
            ((TombstoneBlock.Data) scene.world.method_8321(oldGrave)).setEntity(alreadyBuried);
            scene.night();

            kill(scene, laidByMca, 50.0F);
            kill(scene, alreadyBuried, 50.0F);
            // The empty gravestone takes laidByMca's name, and with just two tombstones in the
            // world, neither death added a new one.
            assertEquals(laidByMca.method_5477().getString(),
                    ((TombstoneBlock.Data) scene.world.method_8321(emptyGrave)).getEntityName().orElseThrow().getString());
            assertEquals(2, tombstones(scene));
            assertTrue(scene.all(WerewolfEntity.class).isEmpty());
        }
    }

    @Test
    void theCreatureDiesItselfWhenItsVillagerCannotTakeTheDeath() throws Exception {
        try (Scene scene = new Scene()) {
            scene.ground(2, 0);
            VillagerEntityMCA villager = scene.villager("is_werewolf");
            VillagerEntityMCA undying = scene.create("is_werewolf");
            undying.setCustomName("Undying");
            scene.spawn(undying).method_5808(2, 0, 1, 0, 0);
            scene.night();
            // The blocker holds villager's UUID and undying refuses death, so neither villager can
            // take its creature's death.
            VillagerEntityMCA blocker = scene.create();
            blocker.method_5826(villager.method_5667());
            scene.spawn(blocker);

            // Each creature then dies itself at 0.0 health, leaving only the blocker and no
            // tombstone.
            for (WerewolfEntity werewolf : scene.all(WerewolfEntity.class)) {
                werewolf.method_5643(new class_1282(scene.player), 50.0F);
                assertTrue(werewolf.method_31481());
                assertEquals(0.0F, werewolf.method_6032());
            }
            assertEquals(List.of(blocker), scene.all(VillagerEntityMCA.class));
            assertEquals(0, tombstones(scene));
        }
    }

    private static class_2487 memories(UUID... players) {
        class_2487 memories = new class_2487();
        // One heart value per player at or near the int limits; there are three, so at most three
        // players fit.
        int[] hearts = {Integer.MAX_VALUE - 10, Integer.MIN_VALUE + 10, Integer.MIN_VALUE + 1_000_000};
        for (int i = 0; i < players.length; i++) {
            class_2487 memory = new class_2487();
            memory.method_10569("hearts", hearts[i]);
            memories.method_10566(players[i].toString(), memory);
        }
        return memories;
    }

    @Test
    void storedBackupsLoadPastBadKeysWithTheirHeartsMended() throws Exception {
        Path save = Files.createTempDirectory("save");
        UUID creature = UUID.randomUUID();
        UUID[] players = {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
        UUID villagerUuid;
        try (Scene scene = new Scene(save)) {
            VillagerEntityMCA villager = scene.create("is_werewolf");
            villagerUuid = villager.method_5667();
            // A villager's own saved data, with an id and those memories, is stored under the
            // creature's UUID and again under a key that is not a UUID.
            class_2487 backup = villager.method_5647(new class_2487());
            backup.method_10582("id", "mca:villager");
            backup.method_10566("Memories", memories(players));
            class_2487 saved = new class_2487();
            saved.method_10566(creature.toString(), backup);
            saved.method_10566("not-a-uuid", backup.method_10553());
            class_2487 state = new class_2487();
            state.method_10566("SavedVillagers", saved);
            Files.createDirectories(scene.stateFile().getParent());
            // The state goes straight into the mod's state file with Java serialization before
            // this Scene closes.
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(scene.stateFile()))) {
                out.writeObject(state);
            }
        }
        // The stream opens after the new Scene has started. The entry under the creature's UUID
        // must read back with hearts 48 and 69 for the first two players and the third unchanged,
        // so the bad key did not stop the load.
        try (Scene scene = new Scene(save);
             ObjectInputStream in = new ObjectInputStream(Files.newInputStream(scene.stateFile()))) {
            class_2487 stored = ((class_2487) in.readObject()).method_10562("SavedVillagers").method_10562(creature.toString());
            assertEquals(List.of(48, 69, Integer.MIN_VALUE + 1_000_000), Stream.of(players)
                    .map(player -> stored.method_10562("Memories").method_10562(player.toString()).method_10550("hearts")).toList());

            // A werewolf with that UUID reverts by day to the stored villager, with the mended 48
            // hearts.
            scene.werewolf(creature);
            scene.day();
            VillagerEntityMCA back = scene.only(VillagerEntityMCA.class);
            assertEquals(villagerUuid, back.method_5667());
            assertEquals(48, back.getVillagerBrain().getMemories().get(players[0]).getHearts());
        }
    }

    /** A baby of two loaded parents, resolved at the next tick. */
    private static VillagerEntityMCA child(Scene scene, class_1297 father, class_1297 mother) {
        VillagerEntityMCA child = VillagerEntityMCA.TYPE.method_5883(scene.world);
        child.setAge(-24000);
        child.getRelationships().getFamilyEntry().setParents(father.method_5667(), mother.method_5667());
        return scene.spawn(child);
    }

    private static String type(VillagerEntityMCA villager) {
        // Fails unless the heritage step ran; is_werewolf is checked first, so both marks count as
        // werewolf.
        assertTrue(villager.method_5752().contains("bw_heritage_checked"));
        return villager.method_5752().contains("is_werewolf") ? "werewolf"
                : villager.method_5752().contains("is_vampire") ? "vampire" : "human";
    }

    @Test
    void aBabysTypeFollowsItsParents() throws Exception {
        try (Scene scene = new Scene()) {
            class_1297 werewolf = scene.villager("is_werewolf");
            class_1297 vampire = scene.villager("is_vampire");
            class_1297 human = scene.villager();
            class_1297 vampireCreature = scene.spawn(BWEntityTypes.VAMPIRE.method_5883(scene.world));
            // Parents mix marked villagers, a vampire creature and two players, one given the
            // werewolf transformation; all six children resolve on one tick.
            class_3222 humanPlayer = scene.player;
            class_3222 werewolfPlayer = scene.spawn(new class_3222(scene.world, "Alex"));
            BWComponents.TRANSFORMATION_COMPONENT.get(werewolfPlayer).setTransformation(BWTransformations.WEREWOLF);

            VillagerEntityMCA twoWerewolves = child(scene, werewolf, werewolfPlayer);
            VillagerEntityMCA twoVampires = child(scene, vampireCreature, vampire);
            VillagerEntityMCA twoHumans = child(scene, human, humanPlayer);
            VillagerEntityMCA werewolfAndVampire = child(scene, werewolf, vampire);
            VillagerEntityMCA werewolfAndHuman = child(scene, human, werewolf);
            VillagerEntityMCA vampireAndHuman = child(scene, vampire, human);
            scene.tick(1);

            assertEquals("werewolf", type(twoWerewolves));
            assertEquals("vampire", type(twoVampires));
            assertEquals("human", type(twoHumans));
            // Mixed parents may give either parent's type, so only the allowed pair is checked.
            assertTrue(Set.of("werewolf", "vampire").contains(type(werewolfAndVampire)));
            assertTrue(Set.of("werewolf", "human").contains(type(werewolfAndHuman)));
            assertTrue(Set.of("vampire", "human").contains(type(vampireAndHuman)));
        }
    }

    @Test
    void aChildWhoseParentsNeverLoadIsDroppedAfterItsRetries() throws Exception {
        try (Scene scene = new Scene()) {
            // The parents are created but not spawned, so neither can be found while the children
            // wait.
            VillagerEntityMCA father = scene.create("is_werewolf");
            VillagerEntityMCA mother = scene.create("is_werewolf");
            VillagerEntityMCA dropped = child(scene, father, mother);
            scene.tick(1);
            VillagerEntityMCA stillWaiting = child(scene, father, mother);
            // dropped waits 201 ticks before the parents appear and stillWaiting 200, so the retry
            // limit must fall between them. The first gives up without bw_heritage_checked; the
            // second resolves to werewolf.
            scene.tick(200);
            scene.spawn(father);
            scene.spawn(mother);
            scene.tick(1);
            assertFalse(dropped.method_5752().contains("bw_heritage_checked"));
            assertEquals("werewolf", type(stillWaiting));
        }
    }
}
