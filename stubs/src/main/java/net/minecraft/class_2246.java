// Stand-in for Minecraft's Blocks (class_2246): air, and a solid block for the ground.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 AIR = new class_2248();
    public static final class_2248 STONE = new class_2248();
}
