// Stand-in for Minecraft's BlockState (class_2680).
package net.minecraft;

public record class_2680(class_2248 block) {
    /**
     * Only AIR counts here; Minecraft also counts cave and void air.
     */
    public boolean method_26215() {
        return block == class_2246.AIR;
    }

    public boolean method_26184(class_1937 world, class_2338 pos) {
        return block.canPlaceAt(world, pos);
    }
}
