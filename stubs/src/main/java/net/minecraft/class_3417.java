// Stand-in for Minecraft's SoundEvents (class_3417): the one sound the mod plays.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_20614 = new class_3414(new class_2960("entity.villager.cure"));
}
