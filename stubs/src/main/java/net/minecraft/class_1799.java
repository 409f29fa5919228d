// Stand-in for Minecraft's ItemStack (class_1799).
package net.minecraft;

public class class_1799 {
    private final class_1792 item;
    private int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_31574(class_1792 item) {
        return count > 0 && this.item == item;
    }

    public void method_7934(int amount) {
        // Clamps the count at zero, where Minecraft's decrement just subtracts.
        count = Math.max(0, count - amount);
    }

    public int getCount() {
        return count;
    }
}
