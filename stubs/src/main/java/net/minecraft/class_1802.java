// Stand-in for Minecraft's Items (class_1802): the items the mod checks for.
package net.minecraft;

public final class class_1802 {
    /** Golden apple. */
    public static final class_1792 field_8463 = new class_1792();
    /** Enchanted golden apple. */
    public static final class_1792 field_8367 = new class_1792();
}
