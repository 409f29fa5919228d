// Stand-in for Minecraft's MinecraftServer: one world over a save folder, started, ticked and
// stopped with Fabric's lifecycle and world-tick events.
package net.minecraft.server;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1267;
import net.minecraft.class_3218;

public class MinecraftServer {
    private final class_3218 overworld;
    private class_1267 difficulty = class_1267.NORMAL;

    public MinecraftServer(Path saveFolder) {
        overworld = new class_3218(this, saveFolder.resolve("overworld"));
    }

    public class_3218 method_30002() {
        return overworld;
    }

    public class_1267 getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(class_1267 difficulty) {
        this.difficulty = difficulty;
    }

    /**
     * Unlike Minecraft's server, SERVER_STARTING never fires before this, and stop never fires
     * SERVER_STOPPING.
     */
    public void start() {
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServer(this);
    }

    /**
     * Unlike Minecraft's server, no START_SERVER_TICK or END_SERVER_TICK fires here.
     */
    public void tick() {
        ServerTickEvents.START_WORLD_TICK.invoker().onWorldTick(overworld);
        overworld.tickTime();
        ServerTickEvents.END_WORLD_TICK.invoker().onWorldTick(overworld);
    }

    public void stop() {
        overworld.method_17983().method_125();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServer(this);
    }
}
