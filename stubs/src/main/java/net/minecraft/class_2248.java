// Stand-in for Minecraft's Block (class_2248): one state per block, and the two hooks that a
// block overrides.
package net.minecraft;

public class class_2248 {
    private final class_2680 defaultState = new class_2680(this);

    public class_2680 method_9564() {
        return defaultState;
    }

    public boolean canPlaceAt(class_1937 world, class_2338 pos) {
        return true;
    }

    /** A block that keeps data returns its block entity here. */
    public class_2586 createBlockEntity() {
        return null;
    }
}
