// Stand-in for Fabric API's ServerTickEvents: the world ticks.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3218;

public final class ServerTickEvents {
    /**
     * Shares one callback type, unlike Fabric API's separate interfaces.
     */
    public static final Event<WorldTick> START_WORLD_TICK = worldTickEvent();
    public static final Event<WorldTick> END_WORLD_TICK = worldTickEvent();

    private static Event<WorldTick> worldTickEvent() {
        return new Event<>(listeners -> world -> listeners.forEach(listener -> listener.onWorldTick(world)));
    }

    public interface WorldTick {
        void onWorldTick(class_3218 world);
    }
}
