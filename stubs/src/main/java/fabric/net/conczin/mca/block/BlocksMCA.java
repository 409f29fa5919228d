// Stand-in for MCA's block registrations: its tombstones, registered under "mca:" ids.
package fabric.net.conczin.mca.block;

import java.util.function.Supplier;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class BlocksMCA {
    public static final Supplier<class_2248> CROSS_HEADSTONE = register("cross_headstone");
    public static final Supplier<class_2248> GRAVESTONE = register("gravestone");

    private static Supplier<class_2248> register(String name) {
        class_2248 block = class_7923.field_41175.register(new class_2960("mca", name), new TombstoneBlock());
        return () -> block;
    }
}
