/*
 * Gives tests a running server: each Scene opens a server on a save folder, starts it and spawns a
 * player, lets tests build villagers, move time and look up entities, and stops the server on
 * close. Mods load once, in the static MODS field, when the class is first used, so every Scene
 * shares the same listeners.
 */
package com.fenvitra.mcabewitchment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import fabric.net.conczin.mca.entity.VillagerEntityMCA;
import moriyashiine.bewitchment.common.entity.living.WerewolfEntity;
import moriyashiine.bewitchment.common.registry.BWEntityTypes;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/**
 * A server over a save folder with a player at the origin. The mod is loaded once per run, the
 * way the launcher loads it from fabric.mod.json.
 */
final class Scene implements AutoCloseable {
    /**
     * Runs in class initialization, so the load happens once per run; if it fails, Scene cannot
     * initialize for the rest of the run.
     */
    static final List<ModInitializer> MODS = load();

    final Path save;
    final MinecraftServer server;
    final class_3218 world;
    final class_3222 player;
    /**
     * Counts villagers made by create so each gets a distinct name, which the tombstone tests
     * compare.
     */
    private int villagers;

    Scene() throws IOException {
        // A new temporary folder per Scene keeps one test's stored state out of the next.
        this(Files.createTempDirectory("save"));
    }

    Scene(Path save) {
        this.save = save;
        server = new MinecraftServer(save);
        world = server.method_30002();
        server.start();
        player = spawn(new class_3222(world, "Steve"));
    }

    private static List<ModInitializer> load() {
        try {
            return Main.loadMods();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A villager at (2, 0, 0) that has had its load roll, not yet in the world. */
    VillagerEntityMCA create(String... tags) {
        VillagerEntityMCA villager = VillagerEntityMCA.TYPE.method_5883(world);
        villager.setCustomName("Villager " + ++villagers);
        villager.method_5808(2, 0, 0, 0, 0);
        // bw_checked marks the roll as done, so spawning does not roll this villager again.
        villager.method_5780("bw_checked");
        List.of(tags).forEach(villager::method_5780);
        return villager;
    }

    VillagerEntityMCA villager(String... tags) {
        return spawn(create(tags));
    }

    <T extends class_1297> T spawn(T entity) {
        world.method_8649(entity);
        return entity;
    }

    WerewolfEntity werewolf(UUID uuid) {
        WerewolfEntity werewolf = BWEntityTypes.WEREWOLF.method_5883(world);
        werewolf.method_5826(uuid);
        return spawn(werewolf);
    }

    /** Stone under the 5 x 5 blocks around (x, 0, z). */
    void ground(int x, int z) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                world.method_8501(new class_2338(x + dx, -1, z + dz), class_2246.STONE.method_9564());
            }
        }
    }

    /** The entity saved and loaded again, as a chunk does. */
    class_1297 reload(class_1297 entity) {
        class_2487 nbt = entity.method_5647(new class_2487());
        // The id from the entity's type lets method_5892 rebuild it from the data; the old entity
        // is removed first, and orElseThrow fails the test if nothing can be built.
        nbt.method_10582("id", class_1299.method_5890(entity.method_5864()).toString());
        entity.method_31472();
        return spawn(class_1299.method_5892(nbt, world).orElseThrow());
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Early night, long enough for one night scan. */
    void night() {
        world.setTimeOfDay(13000);
        tick(40);
    }

    void day() {
        world.setTimeOfDay(1000);
        tick(40);
    }

    <T> List<T> all(Class<T> type) {
        return world.entities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    <T> T only(Class<T> type) {
        List<T> found = all(type);
        // The type's simple name is the failure message, showing which kind was missing or
        // repeated.
        assertEquals(1, found.size(), type.getSimpleName());
        return found.get(0);
    }

    Path stateFile() {
        return save.resolve("overworld/data/" + MCABewitchmentCompat.MOD_ID + "_transformed_villagers.dat");
    }

    /** What the mod logs while the action runs. */
    static String log(Runnable action) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends each write to the buffer at once, and System.err is restored in finally
        // even if the action throws.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    @Override
    public void close() {
        server.stop();
    }
}
