// Stand-in for Pehkui's scale types: the base scale, one scale-data per entity.
package virtuoel.pehkui.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1297;

public final class ScaleTypes {
    public static final ScaleType BASE = new ScaleType();

    public static class ScaleType {
        private final Map<class_1297, ScaleData> data = new WeakHashMap<>();

        public ScaleData getScaleData(class_1297 entity) {
            return data.computeIfAbsent(entity, created -> new ScaleData());
        }
    }

    public static class ScaleData {
        private float scale = 1.0F;

        public float getScale() {
            return scale;
        }

        public void setScale(float scale) {
            // Only the number is stored, so unlike Pehkui, this changes nothing about the entity's
            // size or hitbox.
            this.scale = scale;
        }
    }
}
