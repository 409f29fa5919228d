// Stand-in for Minecraft's SoundCategory (class_3419).
package net.minecraft;

public enum class_3419 {
    /** The category of the sounds that entities make. */
    field_15254
}
