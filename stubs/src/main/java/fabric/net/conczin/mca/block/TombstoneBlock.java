// Stand-in for MCA's tombstone: it stands only on a block, and its data holds a dead entity.
package fabric.net.conczin.mca.block;

import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;

public class TombstoneBlock extends class_2248 {
    @Override
    public boolean canPlaceAt(class_1937 world, class_2338 pos) {
        return !world.method_8320(pos.method_10069(0, -1, 0)).method_26215();
    }

    @Override
    public class_2586 createBlockEntity() {
        return new Data();
    }

    public static class Data extends class_2586 {
        private class_2487 entityNbt;
        private class_2561 entityName;

        public boolean hasEntity() {
            return entityNbt != null;
        }

        public Optional<class_2561> getEntityName() {
            return Optional.ofNullable(entityName);
        }

        public void setEntity(class_1297 entity) {
            entityNbt = entity.method_5647(new class_2487());
            entityName = entity.method_5477();
        }
    }
}
