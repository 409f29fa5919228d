// Stand-in for Minecraft's Random (class_5819): a seeded random.
package net.minecraft;

import java.util.Random;

public class class_5819 {
    private final Random random;

    public class_5819(long seed) {
        random = new Random(seed);
    }

    public double method_43058() {
        return random.nextDouble();
    }

    public boolean method_43056() {
        return random.nextBoolean();
    }

    public void setSeed(long seed) {
        random.setSeed(seed);
    }
}
