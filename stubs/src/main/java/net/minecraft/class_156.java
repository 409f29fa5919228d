// Stand-in for Minecraft's Util (class_156).
package net.minecraft;

import java.util.UUID;

public final class class_156 {
    /** The nil UUID, used where no entity is meant. */
    public static final UUID field_25140 = new UUID(0L, 0L);
}
