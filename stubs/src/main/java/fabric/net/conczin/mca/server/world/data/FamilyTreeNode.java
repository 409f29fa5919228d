// Stand-in for MCA's family tree entry of a villager: its parents, partner and whether it died.
package fabric.net.conczin.mca.server.world.data;

import java.util.UUID;

import net.minecraft.class_156;
import net.minecraft.class_2487;

public class FamilyTreeNode {
    private UUID father = class_156.field_25140;
    private UUID mother = class_156.field_25140;
    private UUID partner = class_156.field_25140;
    private String relationshipState = "SINGLE";
    private boolean deceased;

    public boolean isDeceased() {
        return deceased;
    }

    public void setDeceased(boolean deceased) {
        this.deceased = deceased;
    }

    public UUID father() {
        return father;
    }

    public UUID mother() {
        return mother;
    }

    public void setParents(UUID father, UUID mother) {
        this.father = father;
        this.mother = mother;
    }

    public UUID partner() {
        return partner;
    }

    public String getRelationshipState() {
        return relationshipState;
    }

    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        nbt.putUuid("father", father);
        nbt.putUuid("mother", mother);
        nbt.putUuid("partner", partner);
        nbt.method_10582("relationshipState", relationshipState);
        nbt.method_10569("deceased", deceased ? 1 : 0);
        return nbt;
    }

    public void readNbt(class_2487 nbt) {
        father = nbt.method_25926("father");
        mother = nbt.method_25926("mother");
        partner = nbt.method_25926("partner");
        relationshipState = nbt.method_10558("relationshipState");
        deceased = nbt.method_10550("deceased") == 1;
    }
}
