// Stand-in for Minecraft's PlayerEntity (class_1657): what it holds, creative mode, its messages,
// and using an entity through Fabric's UseEntityCallback.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;

public class class_1657 extends class_1309 {
    private final Map<class_1268, class_1799> hands = new EnumMap<>(class_1268.class);
    private boolean creative;
    public final List<String> messages = new ArrayList<>();

    public class_1657(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public class_1799 method_5998(class_1268 hand) {
        // An empty hand gets a zero-count stack that is stored here, where Minecraft returns
        // ItemStack.EMPTY.
        return hands.computeIfAbsent(hand, empty -> new class_1799(null, 0));
    }

    public void setStackInHand(class_1268 hand, class_1799 stack) {
        hands.put(hand, stack);
    }

    public boolean method_7337() {
        return creative;
    }

    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    /**
     * The overlay flag is ignored, and the text is only recorded.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message.getString());
    }

    public class_1269 interact(class_1297 entity, class_1268 hand) {
        return UseEntityCallback.EVENT.invoker().interact(this, method_37908(), hand, entity, new class_3966(entity));
    }
}
