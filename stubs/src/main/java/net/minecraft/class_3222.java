// Stand-in for Minecraft's ServerPlayerEntity (class_3222).
package net.minecraft;

public class class_3222 extends class_1657 {
    public static final class_1299<class_3222> TYPE = new class_1299<>(new class_2960("player"), null);

    public class_3222(class_3218 world, String name) {
        super(TYPE, world);
        // The name goes in as a custom name here, while Minecraft takes a player's name from its
        // game profile.
        setCustomName(name);
    }
}
