// Stand-in for Minecraft's World (class_1937): its entities by UUID, blocks by position, a seeded
// random, the time and the time of day.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public abstract class class_1937 {
    /**
     * Seeded with 0 here, so its rolls repeat on each run; Minecraft's world random is not fixed.
     */
    public final class_5819 field_9229 = new class_5819(0L);
    public final List<class_3414> playedSounds = new ArrayList<>();
    protected final Map<UUID, class_1297> entities = new LinkedHashMap<>();
    private final Map<class_2338, class_2680> blocks = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private long time;
    private long timeOfDay;

    /**
     * Always false here, where Minecraft reads the world's client flag.
     */
    public boolean method_8608() {
        return false;
    }

    public long method_8510() {
        return time;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public void setTimeOfDay(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public void tickTime() {
        time++;
        timeOfDay++;
    }

    public abstract class_1267 method_8407();

    /** Refuses an entity whose UUID is already in the world. */
    public boolean method_8649(class_1297 entity) {
        return entities.putIfAbsent(entity.method_5667(), entity) == null;
    }

    public void removeEntity(class_1297 entity) {
        entities.remove(entity.method_5667(), entity);
    }

    public List<class_1297> entities() {
        return new ArrayList<>(entities.values());
    }

    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        // Only records the sound; position, category, volume and pitch are ignored.
        playedSounds.add(sound);
    }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_2246.AIR.method_9564());
    }

    /** Setting a block drops the old block entity and makes the new block's own, if it has one. */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        // This takes no update flags and always returns true, where Minecraft reports whether the
        // state changed.
        method_8650(pos, false);
        if (!state.method_26215()) {
            blocks.put(pos, state);
            class_2586 blockEntity = state.block().createBlockEntity();
            if (blockEntity != null) {
                blockEntities.put(pos, blockEntity);
            }
        }
        return true;
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public boolean method_8650(class_2338 pos, boolean move) {
        blockEntities.remove(pos);
        return blocks.remove(pos) != null;
    }

    public Set<class_2338> blockPositions() {
        return blocks.keySet();
    }

    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities()) {
            if (type.isInstance(entity) && entity.method_5829().intersects(box) && predicate.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }
}
