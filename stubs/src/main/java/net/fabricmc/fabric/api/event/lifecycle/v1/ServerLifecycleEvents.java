// Stand-in for Fabric API's ServerLifecycleEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    /**
     * Shares one callback type, unlike Fabric API's separate interfaces.
     */
    public static final Event<ServerCallback> SERVER_STARTED = serverEvent();
    public static final Event<ServerCallback> SERVER_STOPPED = serverEvent();

    private static Event<ServerCallback> serverEvent() {
        return new Event<>(listeners -> server -> listeners.forEach(listener -> listener.onServer(server)));
    }

    public interface ServerCallback {
        void onServer(MinecraftServer server);
    }
}
