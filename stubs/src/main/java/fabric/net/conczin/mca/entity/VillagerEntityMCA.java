// Stand-in for MCA's villager: a named, ageing villager with memories of players and a family
// entry, all kept in its NBT, and MCA's own handling of its death.
package fabric.net.conczin.mca.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import fabric.net.conczin.mca.block.TombstoneBlock;
import fabric.net.conczin.mca.entity.ai.Memories;
import fabric.net.conczin.mca.server.world.data.FamilyTreeNode;
import fabric.net.conczin.mca.server.world.data.GraveyardManager;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

/**
 * Extends LivingEntity directly here, whereas MCA's villager extends Minecraft's VillagerEntity,
 * so no trading or vanilla villager behaviour comes with it.
 */
public class VillagerEntityMCA extends class_1309 {
    public static final class_1299<VillagerEntityMCA> TYPE = new class_1299<>(new class_2960("mca", "villager"), VillagerEntityMCA::new);

    private final Brain brain = new Brain();
    private final Relationships relationships = new Relationships();
    /** Breeding age: negative while a child. */
    private int age;

    public VillagerEntityMCA(class_1299<VillagerEntityMCA> type, class_1937 world) {
        super(type, world);
    }

    public int method_5618() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public boolean method_6109() {
        return age < 0;
    }

    public Brain getVillagerBrain() {
        return brain;
    }

    public Relationships getRelationships() {
        return relationships;
    }

    /** The villager is marked deceased and laid into an empty tombstone nearby, if there is one. */
    @Override
    protected void onDeath(class_1282 source) {
        relationships.familyEntry.setDeceased(true);
        class_3218 world = (class_3218) method_37908();
        for (class_2338 pos : GraveyardManager.get(world).findAll(method_5829().method_1014(8.0), true, true)) {
            if (world.method_8321(pos) instanceof TombstoneBlock.Data grave && !grave.hasEntity()) {
                grave.setEntity(this);
                return;
            }
        }
    }

    @Override
    public class_2487 method_5647(class_2487 nbt) {
        super.method_5647(nbt);
        nbt.method_10569("Age", age);
        class_2487 memories = new class_2487();
        brain.memories.forEach((player, memory) -> memories.method_10566(player.toString(), memory.writeNbt()));
        nbt.method_10566("Memories", memories);
        nbt.method_10566("Family", relationships.familyEntry.writeNbt());
        return nbt;
    }

    @Override
    public void readNbt(class_2487 nbt) {
        super.readNbt(nbt);
        age = nbt.method_10550("Age");
        class_2487 memories = nbt.method_10562("Memories");
        brain.memories.clear();
        for (String player : memories.method_10541()) {
            UUID playerUuid = UUID.fromString(player);
            brain.memories.put(playerUuid, Memories.fromNbt(playerUuid, memories.method_10562(player)));
        }
        relationships.familyEntry.readNbt(nbt.method_10562("Family"));
    }

    public static class Brain {
        private final Map<UUID, Memories> memories = new HashMap<>();

        public Map<UUID, Memories> getMemories() {
            return memories;
        }
    }

    public static class Relationships {
        private final FamilyTreeNode familyEntry = new FamilyTreeNode();

        public FamilyTreeNode getFamilyEntry() {
            return familyEntry;
        }
    }
}
