// Stand-in for the dedicated server's launch with Fabric's loader: it loads the installed mods,
// creates each "main" entrypoint named in a fabric.mod.json on the class path and calls
// onInitialize(), then plays one short scene on a server over a fresh save folder.
package net.minecraft.server;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fabric.net.conczin.mca.entity.VillagerEntityMCA;
import net.fabricmc.api.ModInitializer;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class Main {
    // The other mods' stand-ins register their blocks and entity types as they load.
    private static final String[] INSTALLED_MODS = {
            "fabric.net.conczin.mca.block.BlocksMCA",
            "fabric.net.conczin.mca.entity.VillagerEntityMCA",
            "moriyashiine.bewitchment.common.registry.BWEntityTypes"
    };

    public static List<ModInitializer> loadMods() throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        for (String mod : INSTALLED_MODS) {
            Class.forName(mod, true, loader);
        }
        List<ModInitializer> initializers = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("main")) {
                    continue;
                }
                // Each entry must be a class name string, built through its public no-arg
                // constructor, while Fabric's loader also accepts an object entry with a value
                // field and a Class::member reference.
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                    ModInitializer initializer = (ModInitializer) Class.forName(entrypoint.getAsString(), true, loader)
                            .getConstructor().newInstance();
                    initializer.onInitialize();
                    initializers.add(initializer);
                }
            }
        }
        return initializers;
    }

    public static void main(String[] args) throws Exception {
        loadMods();
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("world"));
        class_3218 world = server.method_30002();
        server.start();

        world.method_8649(new class_3222(world, "Steve"));
        String[] names = {"Ana", "Bento", "Clara"};
        for (int i = 0; i < names.length; i++) {
            VillagerEntityMCA villager = VillagerEntityMCA.TYPE.method_5883(world);
            villager.setCustomName(names[i]);
            villager.method_5808(3 + 2 * i, 0, 0, 0, 0);
            if (i == 0) {
                // The scene's own werewolf, whatever the load roll gives the others.
                villager.method_5780("bw_checked");
                villager.method_5780("is_werewolf");
            }
            world.method_8649(villager);
        }
        print(world, "Evening");

        world.setTimeOfDay(12000);
        tickUntil(server, 18000);
        print(world, "Midnight");

        tickUntil(server, 24000 + 1000);
        print(world, "Next morning");
        server.stop();
    }

    private static void tickUntil(MinecraftServer server, long timeOfDay) {
        while (server.method_30002().method_8532() < timeOfDay) {
            server.tick();
        }
    }

    private static void print(class_3218 world, String when) {
        System.out.println("== " + when + " (time of day " + world.method_8532() % 24000 + ")");
        world.entities().forEach(entity -> System.out.println("   " + entity));
    }
}
