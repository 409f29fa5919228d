// Stand-in for Bewitchment's components. The key stands for Cardinal Components' one: it gives
// each player its own component, made on first use.
package moriyashiine.bewitchment.common.registry;

import java.util.Map;
import java.util.WeakHashMap;

import moriyashiine.bewitchment.api.component.TransformationComponent;
import net.minecraft.class_1657;

public final class BWComponents {
    public static final ComponentKey TRANSFORMATION_COMPONENT = new ComponentKey();

    public static final class ComponentKey {
        private final Map<class_1657, TransformationComponent> components = new WeakHashMap<>();

        public TransformationComponent get(class_1657 player) {
            return components.computeIfAbsent(player, created -> new TransformationComponent());
        }
    }
}
