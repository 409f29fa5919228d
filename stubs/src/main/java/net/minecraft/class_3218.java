// Stand-in for Minecraft's ServerWorld (class_3218): a world of a server, which fires Fabric's
// ENTITY_LOAD when an entity joins it.
package net.minecraft;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_26 persistentStateManager;

    public class_3218(MinecraftServer server, Path directory) {
        this.server = server;
        this.persistentStateManager = new class_26(directory.resolve("data"));
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        if (!super.method_8649(entity)) {
            return false;
        }
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    public class_1297 method_14190(UUID uuid) {
        return entities.get(uuid);
    }

    public List<class_3222> method_18456() {
        // Builds an unmodifiable snapshot on each call, where Minecraft's ServerWorld returns its
        // own live list of players.
        return entities.values().stream().filter(class_3222.class::isInstance).map(class_3222.class::cast).toList();
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    public class_1267 method_8407() {
        return server.getDifficulty();
    }
}
