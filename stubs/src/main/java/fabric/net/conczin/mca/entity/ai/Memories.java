// Stand-in for MCA's memories of one player that a villager keeps.
package fabric.net.conczin.mca.entity.ai;

import java.util.UUID;

import net.minecraft.class_2487;

public class Memories {
    private final UUID playerUUID;
    private int hearts;
    private int interactionFatigue;
    private long lastSeen;
    private String dialogueType = "";

    public Memories(UUID playerUUID, int hearts) {
        this.playerUUID = playerUUID;
        this.hearts = hearts;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public int getHearts() {
        return hearts;
    }

    public void setHearts(int hearts) {
        this.hearts = hearts;
    }

    public int getInteractionFatigue() {
        return interactionFatigue;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public String getDialogueType() {
        return dialogueType;
    }

    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("hearts", hearts);
        nbt.method_10569("interactionFatigue", interactionFatigue);
        nbt.method_10544("lastSeen", lastSeen);
        nbt.method_10582("dialogueType", dialogueType);
        return nbt;
    }

    public static Memories fromNbt(UUID playerUUID, class_2487 nbt) {
        Memories memories = new Memories(playerUUID, nbt.method_10550("hearts"));
        memories.interactionFatigue = nbt.method_10550("interactionFatigue");
        memories.lastSeen = nbt.method_10537("lastSeen");
        memories.dialogueType = nbt.method_10558("dialogueType");
        return memories;
    }
}
