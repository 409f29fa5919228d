/*
 * Links MCA villagers with Bewitchment's werewolves and vampires on a Fabric server. A villager
 * gets a mark at its first load, from its parents, or as an infection from a bite. On a
 * non-peaceful night, a marked villager near a player is replaced by a Bewitchment creature, and
 * the villager's full NBT is kept as a backup keyed by the creature's UUID. By day, on peaceful,
 * or when the creature is fed a golden apple, the villager is rebuilt from that backup; if the
 * creature dies, the death is replayed on a rebuilt villager so MCA's own death handling and
 * tombstone run. All of this runs from callbacks registered in onInitialize, which share static
 * maps: the backup, infection and age maps are mirrored into one persistent state held by the
 * overworld, and every map is cleared when the server stops. Heart values stuck near the int
 * limits are repaired on loaded villagers and in stored backups, and diagnostic dumps trace
 * villagers across the swaps.
 */
package com.fenvitra.mcabewitchment;

import fabric.net.conczin.mca.Config;
import fabric.net.conczin.mca.block.BlocksMCA;
import fabric.net.conczin.mca.block.TombstoneBlock;
import fabric.net.conczin.mca.entity.VillagerEntityMCA;
import fabric.net.conczin.mca.entity.ai.Memories;
import fabric.net.conczin.mca.entity.ai.relationship.AgeState;
import fabric.net.conczin.mca.server.world.data.FamilyTreeNode;
import fabric.net.conczin.mca.server.world.data.GraveyardManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import moriyashiine.bewitchment.api.component.TransformationComponent;
import moriyashiine.bewitchment.common.entity.living.VampireEntity;
import moriyashiine.bewitchment.common.entity.living.WerewolfEntity;
import moriyashiine.bewitchment.common.registry.BWComponents;
import moriyashiine.bewitchment.common.registry.BWEntityTypes;
import moriyashiine.bewitchment.common.registry.BWTransformations;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1267;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_156;
import net.minecraft.class_18;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCABewitchmentCompat implements ModInitializer {
    /**
     * Used as the logger name, as the prefix of the persistent-state name and as the namespace
     * returned by id().
     */
    public static final String MOD_ID = "mca-bewitchment-compat";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Chance for each adult villager, at its first server-side load, to receive a mark. A roll
     * below half of it (0.10) gives a werewolf mark and a roll from there up to 0.20 gives a
     * vampire mark, so 80% stay unmarked.
     */
    private static final double NATURAL_SPAWN_CHANCE = 0.20;
    /**
     * Game ticks between a bite and the earliest night check that may transform the villager;
     * 24000 ticks is one full day-night cycle. A bite at game time 1000 qualifies from time 25000
     * on, at the first 40-tick check that also falls in the night window.
     */
    private static final long INFECTION_DELAY_TICKS = 24000L;

    /**
     * Health the rebuilt villager is lowered to before the replayed hit, so that the hit kills it
     * unless another system cancels or shrinks the damage.
     */
    private static final float MCA_DEATH_TRANSFER_HEALTH = 0.01F;
    /**
     * Bounds for the replayed damage: the creature's fatal amount is clamped into 1..4, so 12.5
     * becomes 4 and 0.3 becomes 1.
     */
    private static final float MCA_DEATH_TRANSFER_DAMAGE_MIN = 1.0F;
    private static final float MCA_DEATH_TRANSFER_DAMAGE_MAX = 4.0F;

    /**
     * Offset taken off a corrupted heart value by recoverLegacyHeartValue; the subtraction runs in
     * int arithmetic and wraps around.
     */
    private static final int LEGACY_HEARTS_CORRUPTION_DELTA = 2_147_483_589;
    /**
     * A heart value within this distance of Integer.MIN_VALUE or Integer.MAX_VALUE is treated as
     * corrupted.
     */
    private static final int LEGACY_HEARTS_EXTREME_WINDOW = 1_000_000;
    /**
     * A recovered value whose absolute size is above this is rejected, and the stored value is
     * left as it is.
     */
    private static final int LEGACY_HEARTS_REASONABLE_LIMIT = 1_000_000;

    /**
     * Full NBT of each transformed villager, keyed by the UUID of the creature that replaced it,
     * not by the villager's own UUID. Reversion, cure and death transfer all read this entry, and
     * it is removed only after one of them succeeds.
     */
    private static final Map<UUID, class_2487> SAVED_VILLAGERS = new HashMap<>();
    /**
     * Game time of a bite, keyed by the bitten villager's UUID; an infected tag with no entry here
     * never passes the night check.
     */
    private static final Map<UUID, Long> INFECTION_TIMES = new HashMap<>();
    /**
     * Name of the persistent state in the overworld's storage that mirrors the backup, infection
     * and age maps.
     */
    private static final String PERSISTENT_STATE_ID = MOD_ID + "_transformed_villagers";
    /**
     * UUIDs of rebuilt villagers that are taking the replayed fatal hit; the damage callback and
     * canTransformAtNight skip them while the hit is processed.
     */
    private static final Set<UUID> MCA_DEATH_TRANSFER_IN_PROGRESS = new HashSet<>();

    /**
     * Villagers whose MCA state is dumped again each time they load. Entries are added at
     * transformation, reversion and death transfer, and are cleared only when the server stops.
     */
    private static final Set<UUID> DIAGNOSTIC_TRACKED_VILLAGERS = new HashSet<>();

    /**
     * Baby villagers awaiting a heritage decision, mapped to the number of world ticks already
     * spent waiting for the child and both parents. This map is not persisted, and bw_checked is
     * already set on those babies, so a restart drops their pending entries.
     */
    private static final Map<UUID, Integer> PENDING_HERITAGE = new HashMap<>();
    /**
     * Failed lookups after which an unresolved heritage entry is dropped. The counter advances on
     * every world's end tick, so with several worlds ticking it runs out sooner.
     */
    private static final int MAX_HERITAGE_RETRIES = 200;
    /**
     * Negative breeding age of creatures that replaced baby villagers, keyed by creature UUID;
     * growth moves it toward 0 and copies it into the backup.
     */
    private static final Map<UUID, Integer> SUPERNATURAL_AGES = new HashMap<>();
    /**
     * Visual scale at the youngest age; calculateSupernaturalScale interpolates linearly from here
     * up to the adult scale.
     */
    private static final float SUPERNATURAL_BABY_SCALE = 0.50F;
    private static final float SUPERNATURAL_ADULT_SCALE = 1.00F;
    /**
     * Set on the first failed scale attempt so the warning is logged only once; it is not reset
     * when the server stops.
     */
    private static boolean PEHKUI_WARNING_LOGGED = false;

    /**
     * Heritage category of a parent or child. HUMAN also covers any entity that is not a mark
     * bearer, a Bewitchment creature or a transformed player.
     */
    private enum SupernaturalType {
        HUMAN,
        WEREWOLF,
        VAMPIRE
    }

    /**
     * Registers every callback. Each one reads or writes the static maps above, so every swap in
     * every world goes through the same shared state.
     */
    @Override
    public void onInitialize() {
        LOGGER.info("Iniciando compatibilidade avançada entre MCA e Bewitchment (Lobisomens & Vampiros)!");

        // The runtime maps are filled from disk before the legacy heart repair runs, because that
        // repair works on the loaded backups.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            loadPersistentRuntimeData(server);
            repairLegacyHeartOverflowInSavedVillagers(server);
        });
        // Clearing on stop keeps one save's creatures from carrying over into the next server
        // started in the same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SAVED_VILLAGERS.clear();
            INFECTION_TIMES.clear();
            SUPERNATURAL_AGES.clear();
            PENDING_HERITAGE.clear();
            MCA_DEATH_TRANSFER_IN_PROGRESS.clear();
            DIAGNOSTIC_TRACKED_VILLAGERS.clear();
        });

        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Only server worlds act. The callback fires on every entity load, chunk reloads
            // included, so the bw_checked tag limits the roll to one time per villager.
            if (!world.method_8608() && entity instanceof VillagerEntityMCA villager) {
                // The repair runs on every load and before any diagnostic dump, so the dumps show
                // the repaired hearts.
                repairLegacyHeartOverflow(villager);

                if (DIAGNOSTIC_TRACKED_VILLAGERS.contains(villager.method_5667())) {
                    dumpMcaDiagnosticState("ENTITY_LOAD", villager);
                }

                // bw_checked is also added to rebuilt villagers, so a reverted or cured villager
                // is never rolled again.
                if (!villager.method_5752().contains("bw_checked")) {
                    villager.method_5780("bw_checked");

                    // Babies take no roll; their mark comes from their parents through
                    // processPendingHeritage, and putIfAbsent keeps any retry count already there.
                    if (villager.method_6109()) {
                        PENDING_HERITAGE.putIfAbsent(villager.method_5667(), 0);
                    } else {
                        // One roll decides both marks: 0.07 gives a werewolf mark, 0.15 a vampire
                        // mark and 0.5 none.
                        double roll = world.field_9229.method_43058();
                        if (roll < NATURAL_SPAWN_CHANCE / 2) {
                            villager.method_5780("is_werewolf");
                            LOGGER.info("Um aldeão do MCA nasceu com a marca de lobisomem!");
                        } else if (roll < NATURAL_SPAWN_CHANCE) {
                            villager.method_5780("is_vampire");
                            LOGGER.info("Um aldeão do MCA nasceu com a marca de vampiro!");
                        }
                    }
                }
            }
        });

        // Always returns true, so this callback never blocks damage; it only passes infection from
        // the attacker to the victim.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // The replayed fatal hit on a rebuilt villager must not infect it again or change the
            // maps.
            if (MCA_DEATH_TRANSFER_IN_PROGRESS.contains(entity.method_5667())) {
                return true;
            }

            boolean isAttackerWerewolf = false;
            boolean isAttackerVampire = false;

            // The attacker counts as a werewolf or vampire if it is the Bewitchment creature
            // itself, or a player whose transformation component holds that transformation.
            if (source.method_5529() instanceof WerewolfEntity) {
                isAttackerWerewolf = true;
            } else if (source.method_5529() instanceof VampireEntity) {
                isAttackerVampire = true;
            } else if (source.method_5529() instanceof class_3222 attackerPlayer) {
                TransformationComponent transformationComponent = BWComponents.TRANSFORMATION_COMPONENT.get(attackerPlayer);
                if (transformationComponent.getTransformation() == BWTransformations.WEREWOLF) {
                    isAttackerWerewolf = true;
                } else if (transformationComponent.getTransformation() == BWTransformations.VAMPIRE) {
                    isAttackerVampire = true;
                }
            }

            // A victim that is already dead gets no infection.
            if (!entity.method_29504()) {
                if (entity instanceof class_3222 player) {
                    TransformationComponent transformationComponent = BWComponents.TRANSFORMATION_COMPONENT.get(player);
                    // Only a human player is infected, and the change takes effect at once, unlike
                    // villagers, which wait a day.
                    if (transformationComponent.getTransformation() == BWTransformations.HUMAN) {
                        if (isAttackerWerewolf) {
                            transformationComponent.setTransformation(BWTransformations.WEREWOLF);
                            LOGGER.info("Um jogador foi infectado com licantropia!");
                        } else if (isAttackerVampire) {
                            transformationComponent.setTransformation(BWTransformations.VAMPIRE);
                            LOGGER.info("Um jogador foi infectado com vampirismo!");
                        }
                    }
                } else if (entity instanceof VillagerEntityMCA victimVillager) {
                    // A villager that already carries any mark or infection keeps it; a second
                    // bite neither changes its kind nor restarts its timer.
                    boolean hasAnyMarkOrInfection =
                            victimVillager.method_5752().contains("is_werewolf") ||
                                    victimVillager.method_5752().contains("infected_werewolf") ||
                                    victimVillager.method_5752().contains("is_vampire") ||
                                    victimVillager.method_5752().contains("infected_vampire");

                    if (!hasAnyMarkOrInfection) {
                        if (isAttackerWerewolf) {
                            victimVillager.method_5780("infected_werewolf");
                            // The bite time drives the delay checked at night. The state is
                            // written to disk at once so that a restart keeps the timer.
                            INFECTION_TIMES.put(victimVillager.method_5667(), entity.method_37908().method_8510());
                            if (entity.method_37908() instanceof class_3218 serverWorld) {
                                persistRuntimeData(serverWorld, true);
                            }
                            LOGGER.info("Um aldeão MCA foi mordido por um lobisomem e se transformará após 1 dia (na próxima noite)!");
                        } else if (isAttackerVampire) {
                            victimVillager.method_5780("infected_vampire");
                            INFECTION_TIMES.put(victimVillager.method_5667(), entity.method_37908().method_8510());
                            if (entity.method_37908() instanceof class_3218 serverWorld) {
                                persistRuntimeData(serverWorld, true);
                            }
                            LOGGER.info("Um aldeão MCA foi mordido por um vampiro e se transformará após 1 dia (na próxima noite)!");
                        }
                    }
                }
            }

            return true;
        });

        // Only the deaths of creatures that have a backup are redirected; other Bewitchment
        // creatures die normally.
        ServerLivingEntityEvents.ALLOW_DEATH.register((entity, damageSource, damageAmount) -> {
            boolean isWerewolf = entity instanceof WerewolfEntity;
            boolean isVampire = entity instanceof VampireEntity;
            if (!isWerewolf && !isVampire) {
                return true;
            }

            UUID transformedUuid = entity.method_5667();
            // Looked up by the creature's UUID, which is the key the backup was stored under at
            // transformation.
            class_2487 mcaNbt = SAVED_VILLAGERS.get(transformedUuid);
            if (mcaNbt == null) {
                return true;
            }

            if (entity.method_37908() instanceof class_3218 serverWorld) {
                // The death is replayed on a rebuilt villager. If that fails, the creature dies
                // normally and its backup stays, because the entries are cleared only after
                // success.
                boolean deathTransferred = transferTransformedDeathToMCA(
                        serverWorld,
                        entity,
                        damageSource,
                        damageAmount,
                        mcaNbt
                );

                if (!deathTransferred) {
                    LOGGER.error("Não foi possível transferir a morte da forma sobrenatural para o aldeão MCA original. A morte normal da criatura será mantida.");
                    return true;
                }

                // Backup, infection time and age are dropped and saved before the creature
                // disappears, so a restart cannot rebuild a villager that has already died.
                SAVED_VILLAGERS.remove(transformedUuid);
                INFECTION_TIMES.remove(transformedUuid);
                SUPERNATURAL_AGES.remove(transformedUuid);
                persistRuntimeData(serverWorld, true);

                // Returning false cancels the creature's own death. Its health is set above zero
                // and it is discarded, so only the rebuilt villager's death counts.
                entity.method_6033(1.0F);
                entity.method_31472();

                LOGGER.info("Morte de criatura sobrenatural transferida para o aldeão MCA original; a rotina normal de morte do MCA foi executada.");
                return false;
            }

            return true;
        });

        // Right-clicking a transformed creature with a golden apple or an enchanted golden apple
        // cures it: the villager is rebuilt from its backup with every mark removed.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!world.method_8608()) {
                boolean isWerewolf = entity instanceof WerewolfEntity;
                boolean isVampire = entity instanceof VampireEntity;

                if (isWerewolf || isVampire) {
                    UUID entityUuid = entity.method_5667();

                    if (player.method_5998(hand).method_31574(class_1802.field_8463)
                            || player.method_5998(hand).method_31574(class_1802.field_8367)) {
                        class_2487 mcaNbt = SAVED_VILLAGERS.get(entityUuid);
                        // A creature without a backup passes, so other handlers and the normal use
                        // of the item still apply.
                        if (mcaNbt == null) return class_1269.field_5811;

                        // The villager gets its saved UUID back, so MCA family records and
                        // memories keyed by that UUID still point at it.
                        UUID originalUuid = null;
                        if (mcaNbt.method_25928("UUID")) {
                            originalUuid = mcaNbt.method_25926("UUID");
                        }

                        UUID finalUuid = originalUuid;
                        // A one-element array lets the lambda report success, because local
                        // variables captured by a lambda cannot be reassigned.
                        boolean[] restored = {false};

                        class_1299.method_5892(mcaNbt.method_10553(), world).ifPresent(recreated -> {
                            if (recreated instanceof VillagerEntityMCA villager) {
                                if (finalUuid != null) {
                                    villager.method_5826(finalUuid);
                                }

                                villager.method_5808(
                                        entity.method_23317(),
                                        entity.method_23318(),
                                        entity.method_23321(),
                                        entity.method_36454(),
                                        entity.method_36455()
                                );

                                // A cure removes both natural marks and infections, and bw_checked
                                // stops ENTITY_LOAD from rolling a new mark.
                                villager.method_5752().remove("is_werewolf");
                                villager.method_5752().remove("infected_werewolf");
                                villager.method_5752().remove("is_vampire");
                                villager.method_5752().remove("infected_vampire");
                                villager.method_5780("bw_checked");

                                // The maps are cleared only once the villager is in the world;
                                // otherwise the creature and its backup stay, and the item is not
                                // used up.
                                if (world.method_8649(villager)) {
                                    SAVED_VILLAGERS.remove(entityUuid);
                                    INFECTION_TIMES.remove(entityUuid);
                                    SUPERNATURAL_AGES.remove(entityUuid);
                                    if (world instanceof class_3218 serverWorld) {
                                        persistRuntimeData(serverWorld, true);
                                    }
                                    restored[0] = true;
                                }
                            }
                        });

                        if (!restored[0]) {
                            LOGGER.error("Falha ao recriar o aldeão MCA durante a cura. A forma sobrenatural e o backup persistente foram mantidos.");
                            return class_1269.field_5814;
                        }

                        world.method_8396(null, entity.method_24515(), class_3417.field_20614, class_3419.field_15254, 1.0F, 1.0F);

                        // Creative players keep the apple.
                        if (!player.method_7337()) {
                            player.method_5998(hand).method_7934(1);
                        }

                        // The creature is discarded only after the villager has spawned, so a
                        // failed cure never loses both.
                        entity.method_31472();

                        player.method_7353(class_2561.method_43470("§aA criatura foi curada e voltou a ser aldeão!"), true);
                        LOGGER.info("Uma criatura consumiu uma maçã dourada e foi revertida para aldeão MCA!");

                        return class_1269.field_5812;
                    }
                }
            }

            return class_1269.field_5811;
        });

        // At the start of each tick on peaceful, every transformed creature loaded in this world
        // is swapped back, whatever the time of day.
        ServerTickEvents.START_WORLD_TICK.register(world -> {
            if (!world.method_8608() && world.method_8407() == class_1267.field_5801) {
                revertTransformedVillagersForPeaceful(world);
            }
        });

        // Heritage and growth run on every tick, even on peaceful; only the night and day swapping
        // below is skipped.
        ServerTickEvents.END_WORLD_TICK.register(world -> {
            if (!world.method_8608()) {
                processPendingHeritage(world);
                updateSupernaturalGrowth(world);

                if (world.method_8407() == class_1267.field_5801) {
                    return;
                }

                // Swaps are checked every 40 ticks, at game times 40, 80, 120 and so on.
                if (world.method_8510() % 40 != 0) return;

                long currentTime = world.method_8510();
                // Time of day is reduced to one 24000-tick day, and 13000 to 22999 counts as
                // night; a day time of 86000 gives 14000, which is night.
                long timeOfDay = world.method_8532() % 24000;
                boolean isNight = (timeOfDay >= 13000 && timeOfDay < 23000);

                // Each player gets a search box grown by 250 blocks on every side. A villager
                // inside several boxes is found several times, but after its first swap it is
                // removed, and canTransformAtNight rejects it.
                world.method_18456().forEach(player -> {
                    class_238 searchArea =
                            player.method_5829().method_1014(250.0);

                    if (isNight) {
                        // The werewolf pass runs before the vampire pass, so a villager matching
                        // both would become a werewolf.
                        world.method_8390(VillagerEntityMCA.class, searchArea, v -> {
                                    if (!canTransformAtNight(v)) {
                                        return false;
                                    }
                                    boolean hasNaturalTag = v.method_5752().contains("is_werewolf");
                                    boolean hasInfectedTag = v.method_5752().contains("infected_werewolf");

                                    if (hasNaturalTag) return true;
                                    if (hasInfectedTag) {
                                        // An infected villager needs a recorded bite time at least
                                        // INFECTION_DELAY_TICKS old, while a natural mark
                                        // transforms at once.
                                        Long infectionTime = INFECTION_TIMES.get(v.method_5667());
                                        return infectionTime != null && (currentTime - infectionTime >= INFECTION_DELAY_TICKS);
                                    }
                                    return false;
                                })
                                .forEach(villager -> transformToWerewolf(world, villager));

                        world.method_8390(VillagerEntityMCA.class, searchArea, v -> {
                                    if (!canTransformAtNight(v)) {
                                        return false;
                                    }
                                    boolean hasNaturalTag = v.method_5752().contains("is_vampire");
                                    boolean hasInfectedTag = v.method_5752().contains("infected_vampire");

                                    if (hasNaturalTag) return true;
                                    if (hasInfectedTag) {
                                        Long infectionTime = INFECTION_TIMES.get(v.method_5667());
                                        return infectionTime != null && (currentTime - infectionTime >= INFECTION_DELAY_TICKS);
                                    }
                                    return false;
                                })
                                .forEach(villager -> transformToVampire(world, villager));
                    } else {
                        // By day, only creatures with a backup are reverted; other Bewitchment
                        // creatures are left alone.
                        world.method_8390(WerewolfEntity.class, searchArea, w -> SAVED_VILLAGERS.containsKey(w.method_5667()))
                                .forEach(werewolf -> revertToVillager(world, werewolf, false));

                        world.method_8390(VampireEntity.class, searchArea, vampire -> SAVED_VILLAGERS.containsKey(vampire.method_5667()))
                                .forEach(vampire -> revertToVillager(world, vampire, true));
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the villager from a copy of its backup at the creature's position, angles and
     * velocity, spawns it, and kills it with the replayed hit, so MCA's death logic runs on the
     * real villager. Returns true only if the villager ends up dead; any failure leaves the backup
     * in place for the caller.
     */
    private boolean transferTransformedDeathToMCA(class_3218 world,
                                                  class_1309 transformedEntity,
                                                  class_1282 damageSource,
                                                  float damageAmount,
                                                  class_2487 mcaNbt) {
        UUID originalUuid = null;
        if (mcaNbt.method_25928("UUID")) {
            originalUuid = mcaNbt.method_25926("UUID");
        }

        UUID finalOriginalUuid = originalUuid;
        boolean[] deathProcessed = {false};

        // A copy is loaded so that the stored backup stays unchanged if the attempt fails.
        class_1299.method_5892(mcaNbt.method_10553(), world).ifPresent(recreated -> {
            if (recreated instanceof VillagerEntityMCA villager) {
                if (finalOriginalUuid != null) {
                    villager.method_5826(finalOriginalUuid);
                    DIAGNOSTIC_TRACKED_VILLAGERS.add(finalOriginalUuid);
                }

                dumpMcaDiagnosticState("DEATH_RECREATED_BEFORE_SPAWN", villager);

                villager.method_5808(
                        transformedEntity.method_23317(),
                        transformedEntity.method_23318(),
                        transformedEntity.method_23321(),
                        transformedEntity.method_36454(),
                        transformedEntity.method_36455()
                );
                villager.method_18799(transformedEntity.method_18798());

                // If the world refuses the villager, nothing has been killed yet and false is
                // returned.
                if (!world.method_8649(villager)) {
                    LOGGER.error("O ServerWorld recusou a recriação temporária do aldeão MCA durante a transferência da morte.");
                    return;
                }

                dumpMcaDiagnosticState("DEATH_RECREATED_AFTER_SPAWN", villager);

                // Health is only ever lowered, to at most 0.01, so the clamped hit of at least 1
                // is lethal.
                villager.method_6033(Math.min(villager.method_6032(), MCA_DEATH_TRANSFER_HEALTH));

                // A fatal hit of 7 becomes 4, one of 0.5 becomes 1, and an infinite or NaN amount
                // becomes 4.
                float transferredDamage = Float.isFinite(damageAmount)
                        ? Math.max(MCA_DEATH_TRANSFER_DAMAGE_MIN, Math.min(damageAmount, MCA_DEATH_TRANSFER_DAMAGE_MAX))
                        : MCA_DEATH_TRANSFER_DAMAGE_MAX;

                UUID villagerUuid = villager.method_5667();
                // The finally block clears the marker even if the damage call throws, so the
                // villager is not left skipped by the damage callback and canTransformAtNight.
                MCA_DEATH_TRANSFER_IN_PROGRESS.add(villagerUuid);
                try {
                    villager.method_5643(damageSource, transferredDamage);
                } finally {
                    MCA_DEATH_TRANSFER_IN_PROGRESS.remove(villagerUuid);
                }

                dumpMcaDiagnosticState("AFTER_FATAL_DAMAGE", villager);

                // If anything kept the villager alive, it is discarded and false is returned, so
                // the creature dies normally and the backup remains.
                if (villager.method_5805() || !villager.method_29504() || villager.method_6032() > 0.0F) {
                    villager.method_31472();
                    LOGGER.warn("A morte do VillagerEntityMCA reconstruído foi impedida por outro sistema; a transferência foi cancelada com segurança.");
                    return;
                }

                // A tombstone is added only if MCA has not already tied one to this villager.
                ensureMcaTombstoneForTransformedDeath(world, villager);
                deathProcessed[0] = true;
            } else {
                LOGGER.error("O NBT salvo da criatura sobrenatural não recriou um VillagerEntityMCA.");
            }
        });

        return deathProcessed[0];
    }

    /**
     * Places a tombstone bound to the dead villager unless MCA already placed one. Up to 125
     * positions are tried, layer by layer from two blocks below the death position to two above
     * it: in each layer the position in the death column comes first, then the 24 other positions
     * of the 5x5 square. The first success wins; if none works, no block is replaced and only an
     * error is logged.
     */
    private void ensureMcaTombstoneForTransformedDeath(class_3218 world, VillagerEntityMCA villager) {
        class_2338 deathPos = villager.method_24515();

        if (hasMatchingMcaTombstoneNearby(world, deathPos, villager, 10)) {
            return;
        }

        class_2680 tombstoneState = getConfiguredMcaTombstoneState();

        for (int dy = -2; dy <= 2; dy++) {
            class_2338 center = deathPos.method_10069(0, dy, 0);
            if (tryPlaceMcaTombstone(world, center, tombstoneState, villager)) {
                LOGGER.info("Lápide MCA de fallback criada para '{}' em {} após morte na forma sobrenatural.",
                        villager.method_5477().getString(), center);
                return;
            }

            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    class_2338 candidate = deathPos.method_10069(dx, dy, dz);
                    if (tryPlaceMcaTombstone(world, candidate, tombstoneState, villager)) {
                        LOGGER.info("Lápide MCA de fallback criada para '{}' em {} após morte na forma sobrenatural.",
                                villager.method_5477().getString(), candidate);
                        return;
                    }
                }
            }
        }

        LOGGER.error("Não foi possível encontrar um local válido para criar a lápide MCA de '{}' perto de {}. Nenhum bloco existente foi substituído.",
                villager.method_5477().getString(), deathPos);
    }

    /**
     * Goes through the tombstones known to MCA's graveyard manager inside a box around the origin.
     * It reports a match when one of them has a bound entity whose name text equals the villager's
     * name, so matching is by name only.
     */
    private boolean hasMatchingMcaTombstoneNearby(class_3218 world,
                                                  class_2338 origin,
                                                  VillagerEntityMCA villager,
                                                  int ignoredLegacyRadius) {
        // The +65 and +17 upper corners make the box cover whole blocks from origin-64 to
        // origin+64 horizontally and from origin-16 to origin+16 vertically.
        class_238 searchBox = new class_238(
                origin.method_10263() - 64.0,
                origin.method_10264() - 16.0,
                origin.method_10260() - 64.0,
                origin.method_10263() + 65.0,
                origin.method_10264() + 17.0,
                origin.method_10260() + 65.0
        );

        String villagerName = villager.method_5477().getString();
        for (class_2338 pos : GraveyardManager.get(world).findAll(searchBox, false, true)) {
            class_2586 blockEntity = world.method_8321(pos);
            if (!(blockEntity instanceof TombstoneBlock.Data tombstone)) {
                continue;
            }

            if (tombstone.hasEntity()
                    && tombstone.getEntityName().map(class_2561::getString).filter(villagerName::equals).isPresent()) {
                LOGGER.info("O MCA já associou '{}' à lápide em {}. O fallback não criará outra.",
                        villagerName, pos);
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves MCA's configured default headstone to a block state, and a bare path gets the mca
     * namespace, so "stone_cross" becomes "mca:stone_cross". An id that cannot be parsed, an
     * unknown block, or a block that is not a TombstoneBlock falls back to the cross headstone.
     */
    private class_2680 getConfiguredMcaTombstoneState() {
        String configured = Config.getInstance().defaultHeadstoneType;
        if (configured != null && !configured.isBlank()) {
            if (!configured.contains(":")) {
                configured = "mca:" + configured;
            }

            try {
                class_2960 id = new class_2960(configured);
                class_2248 block = class_7923.field_41175.method_17966(id).orElse(null);
                if (block instanceof TombstoneBlock) {
                    return block.method_9564();
                }
            } catch (RuntimeException ignored) {
            }
        }

        return BlocksMCA.CROSS_HEADSTONE.get().method_9564();
    }

    /**
     * Places the tombstone only on an air block where the state can stand, then binds its block
     * entity to the villager. If the block entity is not tombstone data, the block is removed
     * again and false is returned, so no unbound headstone is left behind.
     */
    private boolean tryPlaceMcaTombstone(class_3218 world,
                                         class_2338 pos,
                                         class_2680 state,
                                         VillagerEntityMCA villager) {
        if (!world.method_8320(pos).method_26215()) {
            return false;
        }

        if (!state.method_26184(world, pos)) {
            return false;
        }

        if (!world.method_8501(pos, state)) {
            return false;
        }

        class_2586 blockEntity = world.method_8321(pos);
        if (blockEntity instanceof TombstoneBlock.Data tombstone) {
            tombstone.setEntity(villager);
            return true;
        }

        world.method_8650(pos, false);
        return false;
    }

    /**
     * Checked before every swap to a creature: the villager must be in a non-peaceful world, alive
     * with health above zero, not removed, and not taking a replayed death hit. The transform
     * methods check it again, because a villager found by one player's search may already have
     * been swapped by another's.
     */
    private boolean canTransformAtNight(VillagerEntityMCA villager) {
        return villager != null
                && villager.method_37908().method_8407() != class_1267.field_5801
                && villager.method_5805()
                && !villager.method_29504()
                && villager.method_6032() > 0.0F
                && !villager.method_31481()
                && !MCA_DEATH_TRANSFER_IN_PROGRESS.contains(villager.method_5667());
    }

    /**
     * Resolves each waiting baby once the baby and both of its parents can be found in this world,
     * then gives it the rolled mark and the bw_heritage_checked tag. An entry that is not ready
     * gains one retry and is dropped, with no mark, after MAX_HERITAGE_RETRIES failures. A child
     * that has already grown up is dropped too.
     */
    private void processPendingHeritage(class_3218 world) {
        if (PENDING_HERITAGE.isEmpty()) {
            return;
        }

        PENDING_HERITAGE.entrySet().removeIf(entry -> {
            UUID childUuid = entry.getKey();
            int retries = entry.getValue();

            // The lookup covers only this world, so a child in another world or in an unloaded
            // chunk counts as not found.
            class_1297 entity = world.method_14190(childUuid);
            if (!(entity instanceof VillagerEntityMCA child)) {
                if (retries >= MAX_HERITAGE_RETRIES) {
                    return true;
                }

                entry.setValue(retries + 1);
                return false;
            }

            if (!child.method_6109()) {
                return true;
            }

            if (child.method_5752().contains("bw_heritage_checked")) {
                return true;
            }

            // Parent UUIDs come from MCA's family entry; an unset parent, as isValidParentUuid
            // judges it, makes the entry wait.
            UUID fatherUuid = child.getRelationships().getFamilyEntry().father();
            UUID motherUuid = child.getRelationships().getFamilyEntry().mother();

            if (!isValidParentUuid(fatherUuid) || !isValidParentUuid(motherUuid)) {
                if (retries >= MAX_HERITAGE_RETRIES) {
                    return true;
                }

                entry.setValue(retries + 1);
                return false;
            }

            // Both parents must be loaded in this world; otherwise the entry waits.
            class_1297 father = world.method_14190(fatherUuid);
            class_1297 mother = world.method_14190(motherUuid);

            if (father == null || mother == null) {
                if (retries >= MAX_HERITAGE_RETRIES) {
                    return true;
                }

                entry.setValue(retries + 1);
                return false;
            }

            SupernaturalType fatherType = getSupernaturalType(father);
            SupernaturalType motherType = getSupernaturalType(mother);
            SupernaturalType childType = determineChildType(world, fatherType, motherType);

            applyHeritage(child, childType);
            child.method_5780("bw_heritage_checked");

            LOGGER.info("Herança sobrenatural definida para o filho MCA '{}': pai={}, mãe={}, filho={}",
                    child.method_5477().getString(), fatherType, motherType, childType);

            return true;
        });
    }

    private boolean isValidParentUuid(UUID uuid) {
        return uuid != null && !class_156.field_25140.equals(uuid);
    }

    /**
     * Sorts a parent into a category. Bewitchment creatures count by their kind, MCA villagers by
     * natural mark only, so an infected villager counts as human, and players by their
     * transformation. Anything else is human.
     */
    private SupernaturalType getSupernaturalType(class_1297 entity) {
        if (entity instanceof WerewolfEntity) {
            return SupernaturalType.WEREWOLF;
        }
        if (entity instanceof VampireEntity) {
            return SupernaturalType.VAMPIRE;
        }
        if (entity instanceof VillagerEntityMCA villager) {
            if (villager.method_5752().contains("is_werewolf")) {
                return SupernaturalType.WEREWOLF;
            }
            if (villager.method_5752().contains("is_vampire")) {
                return SupernaturalType.VAMPIRE;
            }
            return SupernaturalType.HUMAN;
        }
        if (entity instanceof class_3222 player) {
            TransformationComponent transformationComponent = BWComponents.TRANSFORMATION_COMPONENT.get(player);
            if (transformationComponent.getTransformation() == BWTransformations.WEREWOLF) {
                return SupernaturalType.WEREWOLF;
            }
            if (transformationComponent.getTransformation() == BWTransformations.VAMPIRE) {
                return SupernaturalType.VAMPIRE;
            }
            return SupernaturalType.HUMAN;
        }
        return SupernaturalType.HUMAN;
    }

    /**
     * Inheritance table: two parents of the same type pass that type on, and a werewolf with a
     * vampire gives either with equal chance. One supernatural parent with a human parent gives
     * that type or human with equal chance.
     */
    private SupernaturalType determineChildType(class_3218 world, SupernaturalType father, SupernaturalType mother) {
        if (father == SupernaturalType.HUMAN && mother == SupernaturalType.HUMAN) {
            return SupernaturalType.HUMAN;
        }
        if (father == SupernaturalType.WEREWOLF && mother == SupernaturalType.WEREWOLF) {
            return SupernaturalType.WEREWOLF;
        }
        if (father == SupernaturalType.VAMPIRE && mother == SupernaturalType.VAMPIRE) {
            return SupernaturalType.VAMPIRE;
        }
        if ((father == SupernaturalType.WEREWOLF && mother == SupernaturalType.VAMPIRE)
                || (father == SupernaturalType.VAMPIRE && mother == SupernaturalType.WEREWOLF)) {
            return world.field_9229.method_43056() ? SupernaturalType.WEREWOLF : SupernaturalType.VAMPIRE;
        }
        if (father == SupernaturalType.WEREWOLF || mother == SupernaturalType.WEREWOLF) {
            return world.field_9229.method_43056() ? SupernaturalType.WEREWOLF : SupernaturalType.HUMAN;
        }
        if (father == SupernaturalType.VAMPIRE || mother == SupernaturalType.VAMPIRE) {
            return world.field_9229.method_43056() ? SupernaturalType.VAMPIRE : SupernaturalType.HUMAN;
        }
        return SupernaturalType.HUMAN;
    }

    /**
     * Clears all four mark and infection tags before adding the single natural mark, so a child
     * ends with at most one mark and a human child with none.
     */
    private void applyHeritage(VillagerEntityMCA child, SupernaturalType type) {
        child.method_5752().remove("is_werewolf");
        child.method_5752().remove("is_vampire");
        child.method_5752().remove("infected_werewolf");
        child.method_5752().remove("infected_vampire");

        if (type == SupernaturalType.WEREWOLF) {
            child.method_5780("is_werewolf");
        } else if (type == SupernaturalType.VAMPIRE) {
            child.method_5780("is_vampire");
        }
    }

    /**
     * Replaces the villager with a werewolf at the same position and angles. The villager's full
     * NBT, with its type id added, becomes the backup under the werewolf's UUID, and a baby's
     * negative breeding age is kept for growth. The maps are filled before spawning and undone if
     * the world refuses the werewolf, in which case the villager stays. The villager is discarded
     * only after the spawn and a forced save.
     */
    private void transformToWerewolf(class_3218 world, VillagerEntityMCA villager) {
        if (!canTransformAtNight(villager)) {
            return;
        }

        DIAGNOSTIC_TRACKED_VILLAGERS.add(villager.method_5667());
        dumpMcaDiagnosticState("BEFORE_TRANSFORM", villager);

        class_2487 villagerFullNbt = new class_2487();
        villager.method_5647(villagerFullNbt);
        dumpSavedNbtDiagnostic("SAVED_NBT_AFTER_WRITE", villagerFullNbt);
        // NBT written this way has no entity type id, and loading an entity from NBT needs that id
        // to know which type to build.
        villagerFullNbt.method_10582("id", class_1299.method_5890(villager.method_5864()).toString());

        WerewolfEntity werewolf = BWEntityTypes.WEREWOLF.method_5883(world);
        if (werewolf != null) {
            int breedingAge = villager.method_5618();
            werewolf.method_5808(
                    villager.method_23317(),
                    villager.method_23318(),
                    villager.method_23321(),
                    villager.method_36454(),
                    villager.method_36455()
            );

            SAVED_VILLAGERS.put(werewolf.method_5667(), villagerFullNbt);
            if (breedingAge < 0) {
                SUPERNATURAL_AGES.put(werewolf.method_5667(), breedingAge);
            }

            if (!world.method_8649(werewolf)) {
                SAVED_VILLAGERS.remove(werewolf.method_5667());
                SUPERNATURAL_AGES.remove(werewolf.method_5667());
                LOGGER.error("Falha ao adicionar o lobisomem transformado ao mundo; o aldeão MCA original foi mantido.");
                return;
            }

            // The infection time keyed by the villager's UUID is no longer needed once the
            // villager has turned.
            INFECTION_TIMES.remove(villager.method_5667());
            persistRuntimeData(world, true);
            if (breedingAge < 0) {
                // The baby's size is applied only after spawning; a breeding age at the full baby
                // age gives scale 0.5.
                applySupernaturalScale(werewolf, calculateSupernaturalScale(breedingAge));
            }
            villager.method_31472();
            LOGGER.info("Aldeão MCA transformado em lobisomem durante a noite!");
        }
    }

    /**
     * Follows transformToWerewolf step for step with a vampire, keying the backup and the age by
     * the vampire's UUID.
     */
    private void transformToVampire(class_3218 world, VillagerEntityMCA villager) {
        if (!canTransformAtNight(villager)) {
            return;
        }

        DIAGNOSTIC_TRACKED_VILLAGERS.add(villager.method_5667());
        dumpMcaDiagnosticState("BEFORE_TRANSFORM", villager);

        class_2487 villagerFullNbt = new class_2487();
        villager.method_5647(villagerFullNbt);
        dumpSavedNbtDiagnostic("SAVED_NBT_AFTER_WRITE", villagerFullNbt);
        villagerFullNbt.method_10582("id", class_1299.method_5890(villager.method_5864()).toString());

        VampireEntity vampire = BWEntityTypes.VAMPIRE.method_5883(world);
        if (vampire != null) {
            int breedingAge = villager.method_5618();
            vampire.method_5808(
                    villager.method_23317(),
                    villager.method_23318(),
                    villager.method_23321(),
                    villager.method_36454(),
                    villager.method_36455()
            );

            SAVED_VILLAGERS.put(vampire.method_5667(), villagerFullNbt);
            if (breedingAge < 0) {
                SUPERNATURAL_AGES.put(vampire.method_5667(), breedingAge);
            }

            if (!world.method_8649(vampire)) {
                SAVED_VILLAGERS.remove(vampire.method_5667());
                SUPERNATURAL_AGES.remove(vampire.method_5667());
                LOGGER.error("Falha ao adicionar o vampiro transformado ao mundo; o aldeão MCA original foi mantido.");
                return;
            }

            INFECTION_TIMES.remove(villager.method_5667());
            persistRuntimeData(world, true);
            if (breedingAge < 0) {
                applySupernaturalScale(vampire, calculateSupernaturalScale(breedingAge));
            }
            villager.method_31472();
            LOGGER.info("Aldeão MCA transformado em vampiro durante a noite!");
        }
    }

    /**
     * Runs every 20 ticks and adds 20 to each tracked age, capped at 0. The new age is written
     * into the backup's "Age" so that a reverted villager has grown too. For example, -24000 takes
     * 1200 runs (24000 ticks) to reach 0. An entry is dropped when it reaches 0 or when its backup
     * is gone; while this world cannot find the creature, it is kept and does not grow.
     */
    private void updateSupernaturalGrowth(class_3218 world) {
        if (SUPERNATURAL_AGES.isEmpty()) {
            return;
        }

        if (world.method_8510() % 20 != 0) {
            return;
        }

        SUPERNATURAL_AGES.entrySet().removeIf(entry -> {
            UUID uuid = entry.getKey();
            int currentAge = entry.getValue();

            class_1297 entity = world.method_14190(uuid);
            class_2487 savedNbt = SAVED_VILLAGERS.get(uuid);
            // A creature this world cannot find may be in another world or an unloaded chunk:
            // its entry waits. Only a missing backup drops it.
            if (entity == null || savedNbt == null) {
                return savedNbt == null;
            }

            // -30 becomes -10, and -10 becomes 0 (capped), which ends the tracking after this
            // update.
            int newAge = Math.min(0, currentAge + 20);
            entry.setValue(newAge);
            savedNbt.method_10569("Age", newAge);
            applySupernaturalScale(entity, calculateSupernaturalScale(newAge));
            return newAge >= 0;
        });

        // Saves without forcing a disk write, because this runs every 20 ticks while any creature
        // grows; the changed Age values are stored with the next regular save.
        persistRuntimeData(world, false);
    }

    /**
     * Maps a breeding age to a scale between 0.5 and 1, using progress = (age + maxAge) / maxAge
     * clamped to 0..1. If getMaxAge returned 24000, an age of -12000 would give progress 0.5 and
     * scale 0.75, and ages at or below -24000 would give 0.5.
     */
    private float calculateSupernaturalScale(int breedingAge) {
        if (breedingAge >= 0) {
            return SUPERNATURAL_ADULT_SCALE;
        }

        int maxAge = AgeState.getMaxAge();
        // With a maximum of zero or less the division would have no meaning, so the adult scale is
        // used.
        if (maxAge <= 0) {
            return SUPERNATURAL_ADULT_SCALE;
        }

        float progress = Math.max(0.0F, Math.min(1.0F, (breedingAge + maxAge) / (float) maxAge));
        return SUPERNATURAL_BABY_SCALE
                + ((SUPERNATURAL_ADULT_SCALE - SUPERNATURAL_BABY_SCALE) * progress);
    }

    /**
     * Pehkui is reached through reflection, so the mod loads without it; the base scale type's
     * data for the entity is set to the given scale. Any failure logs a warning at most once and
     * leaves the entity's size unchanged.
     */
    private void applySupernaturalScale(class_1297 entity, float scale) {
        try {
            Class<?> scaleTypesClass = Class.forName("virtuoel.pehkui.api.ScaleTypes");
            Object baseScaleType = scaleTypesClass.getField("BASE").get(null);
            Object scaleData = baseScaleType.getClass()
                    .getMethod("getScaleData", class_1297.class)
                    .invoke(baseScaleType, entity);

            scaleData.getClass()
                    .getMethod("setScale", float.class)
                    .invoke(scaleData, scale);
        } catch (ClassNotFoundException e) {
            if (!PEHKUI_WARNING_LOGGED) {
                PEHKUI_WARNING_LOGGED = true;
                LOGGER.warn("Pehkui não está instalado. O crescimento visual dos bebês sobrenaturais não será aplicado.");
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (!PEHKUI_WARNING_LOGGED) {
                PEHKUI_WARNING_LOGGED = true;
                LOGGER.warn("Não foi possível aplicar o scale do Pehkui. A mecânica principal continuará funcionando.", e);
            }
        }
    }

    /**
     * Iterates over a copy of the keys because revertToVillager removes entries. Only creatures
     * loaded in this world are found; the rest wait for their own world's tick.
     */
    private void revertTransformedVillagersForPeaceful(class_3218 world) {
        if (SAVED_VILLAGERS.isEmpty()) {
            return;
        }

        for (UUID transformedUuid : new HashSet<>(SAVED_VILLAGERS.keySet())) {
            class_1297 entity = world.method_14190(transformedUuid);
            if (entity instanceof WerewolfEntity werewolf) {
                revertToVillager(world, werewolf, false);
            } else if (entity instanceof VampireEntity vampire) {
                revertToVillager(world, vampire, true);
            }
        }
    }

    /**
     * Rebuilds the villager from a copy of the creature's backup at the creature's position and
     * angles, and restores its saved UUID. An infection becomes a permanent natural mark of the
     * creature's kind, so the villager turns again on later nights without a new bite. The maps
     * are cleared and saved, and the creature discarded, only after the villager spawns; a failed
     * spawn or an unreadable backup leaves everything in place for the next attempt.
     */
    private void revertToVillager(class_3218 world, class_1309 creature, boolean isVampire) {
        class_2487 mcaNbt = SAVED_VILLAGERS.get(creature.method_5667());
        if (mcaNbt == null) return;

        UUID originalUuid = null;
        if (mcaNbt.method_25928("UUID")) {
            originalUuid = mcaNbt.method_25926("UUID");
        }

        UUID finalUuid = originalUuid;
        class_1299.method_5892(mcaNbt.method_10553(), world).ifPresentOrElse(entity -> {
            if (entity instanceof VillagerEntityMCA villager) {
                if (finalUuid != null) {
                    villager.method_5826(finalUuid);
                    DIAGNOSTIC_TRACKED_VILLAGERS.add(finalUuid);
                }

                dumpMcaDiagnosticState("DAY_REVERT_RECREATED_BEFORE_SPAWN", villager);

                villager.method_5808(
                        creature.method_23317(),
                        creature.method_23318(),
                        creature.method_23321(),
                        creature.method_36454(),
                        creature.method_36455()
                );

                if (isVampire) {
                    villager.method_5752().remove("infected_vampire");
                    villager.method_5780("is_vampire");
                } else {
                    villager.method_5752().remove("infected_werewolf");
                    villager.method_5780("is_werewolf");
                }

                villager.method_5780("bw_checked");

                if (!world.method_8649(villager)) {
                    LOGGER.error("Falha ao recriar o aldeão MCA durante a reversão. A forma sobrenatural e os dados persistentes foram mantidos.");
                    return;
                }

                dumpMcaDiagnosticState("DAY_REVERT_AFTER_SPAWN", villager);

                SAVED_VILLAGERS.remove(creature.method_5667());
                INFECTION_TIMES.remove(creature.method_5667());
                SUPERNATURAL_AGES.remove(creature.method_5667());
                persistRuntimeData(world, true);
                creature.method_31472();
                LOGGER.info("Criatura reverteu para o aldeão MCA original com sucesso!");
            }
        }, () -> {
            LOGGER.error("Falha ao reconstruir a entidade MCA a partir do NBT salvo!");
        });
    }

    /**
     * Detecta valores de corações corrompidos próximos aos limites inteiros e
     * desfaz o deslocamento legado, desde que o resultado fique num intervalo razoável.
     */
    private static Integer recoverLegacyHeartValue(int currentHearts) {
        // The distances are computed in long so they cannot overflow; Integer.MIN_VALUE + 100 is
        // 100 away from the minimum.
        long distanceFromMin = (long) currentHearts - Integer.MIN_VALUE;
        long distanceFromMax = Integer.MAX_VALUE - (long) currentHearts;
        boolean looksCorrupted = distanceFromMin <= LEGACY_HEARTS_EXTREME_WINDOW
                || distanceFromMax <= LEGACY_HEARTS_EXTREME_WINDOW;

        if (!looksCorrupted) {
            return null;
        }

        // The int subtraction wraps: MIN_VALUE + 100 (-2147483548) gives 159, and MAX_VALUE - 10
        // (2147483637) gives 48.
        int recovered = currentHearts - LEGACY_HEARTS_CORRUPTION_DELTA;
        // The cast to long keeps Math.abs from returning a negative result for MIN_VALUE. A result
        // outside ±1,000,000 is not treated as this corruption, so null leaves the value
        // untouched.
        if (Math.abs((long) recovered) > LEGACY_HEARTS_REASONABLE_LIMIT) {
            return null;
        }

        return recovered;
    }

    /**
     * Applies the recovery in place to every memory of a loaded villager, logging each changed
     * value; returns whether any value changed.
     */
    private static boolean repairLegacyHeartOverflow(VillagerEntityMCA villager) {
        int repaired = 0;

        for (Memories memory : villager.getVillagerBrain().getMemories().values()) {
            int currentHearts = memory.getHearts();
            Integer recovered = recoverLegacyHeartValue(currentHearts);
            if (recovered == null) {
                continue;
            }

            memory.setHearts(recovered);
            repaired++;

            LOGGER.info("Relacionamento legado reparado para '{}' (jogador {}): {} -> {} corações.",
                    villager.method_5477().getString(), memory.getPlayerUUID(), currentHearts, recovered);
        }

        return repaired > 0;
    }

    /**
     * Same repair on a stored backup: each compound under Memories that has a "hearts" key is
     * checked, and the number of repaired entries is returned. A backup without Memories is left
     * alone and gives 0.
     */
    private static int repairLegacyHeartOverflowInNbt(class_2487 villagerNbt) {
        if (!villagerNbt.method_10545("Memories")) {
            return 0;
        }

        class_2487 memoriesNbt = villagerNbt.method_10562("Memories");
        int repaired = 0;

        // Iterating over a copied key set keeps the writes back into memoriesNbt from disturbing
        // the loop.
        for (String key : new HashSet<>(memoriesNbt.method_10541())) {
            class_2487 memoryNbt = memoriesNbt.method_10562(key);
            if (!memoryNbt.method_10545("hearts")) {
                continue;
            }

            int currentHearts = memoryNbt.method_10550("hearts");
            Integer recovered = recoverLegacyHeartValue(currentHearts);
            if (recovered == null) {
                continue;
            }

            memoryNbt.method_10569("hearts", recovered);
            memoriesNbt.method_10566(key, memoryNbt);
            repaired++;

            LOGGER.info("Relacionamento legado reparado em NBT salvo (jogador {}): {} -> {} corações.",
                    key, currentHearts, recovered);
        }

        if (repaired > 0) {
            villagerNbt.method_10566("Memories", memoriesNbt);
        }

        return repaired;
    }

    /**
     * Repairs the backups of currently transformed villagers, which ENTITY_LOAD cannot reach
     * because no villager entity exists for them; writes to disk only if something changed.
     */
    private static void repairLegacyHeartOverflowInSavedVillagers(MinecraftServer server) {
        int repaired = 0;
        for (class_2487 villagerNbt : SAVED_VILLAGERS.values()) {
            repaired += repairLegacyHeartOverflowInNbt(villagerNbt);
        }

        if (repaired > 0) {
            persistRuntimeData(server.method_30002(), true);
            LOGGER.info("Migração 1.0.3 reparou {} relacionamento(s) legado(s) em aldeões MCA atualmente transformados.", repaired);
        }
    }

    /**
     * All worlds share one state stored in the overworld's persistent-state manager, and it is
     * created empty when none has been saved yet.
     */
    private static CompatPersistentState getPersistentState(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(
                CompatPersistentState::fromNbt,
                CompatPersistentState::new,
                PERSISTENT_STATE_ID
        );
    }

    /**
     * Replaces the runtime maps with the saved ones, copying each backup so that runtime edits do
     * not touch the state's compounds until the next persist.
     */
    private static void loadPersistentRuntimeData(MinecraftServer server) {
        SAVED_VILLAGERS.clear();
        INFECTION_TIMES.clear();
        SUPERNATURAL_AGES.clear();

        CompatPersistentState state = getPersistentState(server);
        state.savedVillagers.forEach((uuid, nbt) -> SAVED_VILLAGERS.put(uuid, nbt.method_10553()));
        INFECTION_TIMES.putAll(state.infectionTimes);
        SUPERNATURAL_AGES.putAll(state.supernaturalAges);

        LOGGER.info("Dados persistentes carregados: {} aldeão(ões) transformado(s), {} infecção(ões) pendente(s), {} crescimento(s) sobrenatural(is).",
                SAVED_VILLAGERS.size(), INFECTION_TIMES.size(), SUPERNATURAL_AGES.size());
    }

    /**
     * Rebuilds the whole state from the runtime maps as a full snapshot rather than a diff, so
     * removals are saved too. The state is marked dirty, and with forceDiskSave the overworld's
     * state manager writes to disk at once. Backups are copied, so later runtime edits need
     * another persist before they are stored.
     */
    private static void persistRuntimeData(class_3218 world, boolean forceDiskSave) {
        MinecraftServer server = world.method_8503();
        CompatPersistentState state = getPersistentState(server);

        state.savedVillagers.clear();
        SAVED_VILLAGERS.forEach((uuid, nbt) -> state.savedVillagers.put(uuid, nbt.method_10553()));

        state.infectionTimes.clear();
        state.infectionTimes.putAll(INFECTION_TIMES);

        state.supernaturalAges.clear();
        state.supernaturalAges.putAll(SUPERNATURAL_AGES);

        state.method_80();
        if (forceDiskSave) {
            server.method_30002().method_17983().method_125();
        }
    }

    /**
     * Disk form of the runtime maps: three compounds named SavedVillagers, InfectionTimes and
     * SupernaturalAges, each keyed by a UUID in string form.
     */
    private static final class CompatPersistentState extends class_18 {
        private final Map<UUID, class_2487> savedVillagers = new HashMap<>();
        private final Map<UUID, Long> infectionTimes = new HashMap<>();
        private final Map<UUID, Integer> supernaturalAges = new HashMap<>();

        /**
         * A missing section reads as an empty compound and loads nothing. A key that is not a
         * valid UUID is skipped with a warning, and the other keys still load.
         */
        private static CompatPersistentState fromNbt(class_2487 nbt) {
            CompatPersistentState state = new CompatPersistentState();

            class_2487 savedVillagersNbt = nbt.method_10562("SavedVillagers");
            for (String key : savedVillagersNbt.method_10541()) {
                try {
                    UUID uuid = UUID.fromString(key);
                    state.savedVillagers.put(uuid, savedVillagersNbt.method_10562(key).method_10553());
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("UUID inválido ignorado nos dados persistentes de aldeão transformado: {}", key);
                }
            }

            class_2487 infectionTimesNbt = nbt.method_10562("InfectionTimes");
            for (String key : infectionTimesNbt.method_10541()) {
                try {
                    state.infectionTimes.put(UUID.fromString(key), infectionTimesNbt.method_10537(key));
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("UUID inválido ignorado nos tempos persistentes de infecção: {}", key);
                }
            }

            class_2487 supernaturalAgesNbt = nbt.method_10562("SupernaturalAges");
            for (String key : supernaturalAgesNbt.method_10541()) {
                try {
                    state.supernaturalAges.put(UUID.fromString(key), supernaturalAgesNbt.method_10550(key));
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("UUID inválido ignorado nas idades persistentes sobrenaturais: {}", key);
                }
            }

            return state;
        }

        /**
         * Writes copies of the backups, along with the times and ages, under the same section
         * names that fromNbt reads.
         */
        @Override
        public class_2487 method_75(class_2487 nbt) {
            class_2487 savedVillagersNbt = new class_2487();
            savedVillagers.forEach((uuid, villagerNbt) -> savedVillagersNbt.method_10566(uuid.toString(), villagerNbt.method_10553()));
            nbt.method_10566("SavedVillagers", savedVillagersNbt);

            class_2487 infectionTimesNbt = new class_2487();
            infectionTimes.forEach((uuid, time) -> infectionTimesNbt.method_10544(uuid.toString(), time));
            nbt.method_10566("InfectionTimes", infectionTimesNbt);

            class_2487 supernaturalAgesNbt = new class_2487();
            supernaturalAges.forEach((uuid, age) -> supernaturalAgesNbt.method_10569(uuid.toString(), age));
            nbt.method_10566("SupernaturalAges", supernaturalAgesNbt);

            return nbt;
        }
    }

    /**
     * Logs at warn level the villager's life state, family entry, memory count and tags, plus one
     * line per memory. Any runtime error while reading MCA data is logged rather than thrown, so a
     * dump never stops a swap.
     */
    private void dumpMcaDiagnosticState(String stage, VillagerEntityMCA villager) {
        try {
            FamilyTreeNode family = villager.getRelationships().getFamilyEntry();
            Map<UUID, Memories> memories = villager.getVillagerBrain().getMemories();

            LOGGER.warn(
                    "[MCA_DIAG] stage={} name='{}' uuid={} alive={} dead={} health={} deceased={} father={} mother={} partner={} relationshipState={} memoryCount={} commandTags={}",
                    stage,
                    villager.method_5477().getString(),
                    villager.method_5667(),
                    villager.method_5805(),
                    villager.method_29504(),
                    villager.method_6032(),
                    family.isDeceased(),
                    family.father(),
                    family.mother(),
                    family.partner(),
                    family.getRelationshipState(),
                    memories.size(),
                    villager.method_5752()
            );

            memories.forEach((playerUuid, memory) -> LOGGER.warn(
                    "[MCA_DIAG_MEMORY] stage={} villager='{}' villagerUuid={} playerUuid={} hearts={} fatigue={} lastSeen={} dialogue={}",
                    stage,
                    villager.method_5477().getString(),
                    villager.method_5667(),
                    playerUuid,
                    memory.getHearts(),
                    memory.getInteractionFatigue(),
                    memory.getLastSeen(),
                    memory.getDialogueType()
            ));
        } catch (RuntimeException e) {
            LOGGER.error("[MCA_DIAG] Falha ao ler estado MCA no estágio {} para '{}'.",
                    stage, villager.method_5477().getString(), e);
        }
    }

    /**
     * Logs the UUID, type id and top-level keys of a backup, checking both lowercase and
     * capitalized brain and relationship keys; errors are logged, not thrown.
     */
    private void dumpSavedNbtDiagnostic(String stage, class_2487 nbt) {
        try {
            UUID uuid = nbt.method_25928("UUID") ? nbt.method_25926("UUID") : null;
            LOGGER.warn(
                    "[MCA_DIAG_NBT] stage={} uuid={} id={} hasBrain={} hasRelationships={} keys={}",
                    stage,
                    uuid,
                    nbt.method_10558("id"),
                    nbt.method_10545("brain") || nbt.method_10545("Brain"),
                    nbt.method_10545("relationships") || nbt.method_10545("Relationships"),
                    nbt.method_10541()
            );
        } catch (RuntimeException e) {
            LOGGER.error("[MCA_DIAG_NBT] Falha ao inspecionar NBT salvo no estágio {}.", stage, e);
        }
    }

    /**
     * Builds an identifier in this mod's namespace from the given path.
     */
    public static class_2960 id(String path) {
        return new class_2960(MOD_ID, path);
    }
}
