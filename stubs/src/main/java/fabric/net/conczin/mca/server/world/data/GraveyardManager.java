// Stand-in for MCA's graveyard index: one per world, finding the tombstones in a box.
package fabric.net.conczin.mca.server.world.data;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import fabric.net.conczin.mca.block.TombstoneBlock;
import net.minecraft.class_238;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

public final class GraveyardManager {
    private static final Map<class_3218, GraveyardManager> MANAGERS = new WeakHashMap<>();

    private final class_3218 world;

    private GraveyardManager(class_3218 world) {
        this.world = world;
    }

    public static GraveyardManager get(class_3218 world) {
        return MANAGERS.computeIfAbsent(world, GraveyardManager::new);
    }

    /** The two flags are taken and not used here. */
    public List<class_2338> findAll(class_238 box, boolean first, boolean second) {
        return world.blockPositions().stream()
                .filter(pos -> world.method_8320(pos).block() instanceof TombstoneBlock)
                .filter(pos -> box.intersects(new class_238(pos.x(), pos.y(), pos.z(), pos.x() + 1, pos.y() + 1, pos.z() + 1)))
                .toList();
    }
}
