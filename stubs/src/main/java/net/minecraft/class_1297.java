// Stand-in for Minecraft's Entity (class_1297): identity, command tags, name, position and the
// NBT that keeps them.
package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class class_1297 {
    private final class_1299<?> type;
    private final class_1937 world;
    private final Set<String> commandTags = new HashSet<>();
    private UUID uuid = UUID.randomUUID();
    private String customName;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private class_243 velocity = new class_243(0, 0, 0);
    private boolean removed;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public UUID method_5667() {
        return uuid;
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public Set<String> method_5752() {
        return commandTags;
    }

    public boolean method_5780(String tag) {
        // This has no 1024-tag cap, unlike Minecraft's addCommandTag, which refuses tags past that
        // count.
        return commandTags.add(tag);
    }

    public class_1937 method_37908() {
        return world;
    }

    /** Discard: the entity leaves its world. */
    public void method_31472() {
        removed = true;
        world.removeEntity(this);
    }

    public boolean method_31481() {
        return removed;
    }

    public boolean method_5805() {
        return !removed;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    /** The custom name, else the type's id. */
    public class_2561 method_5477() {
        // Minecraft falls back to the entity type's translatable name here, not to its id.
        return class_2561.method_43470(customName != null ? customName : class_1299.method_5890(type).toString());
    }

    public class_1299<?> method_5864() {
        return type;
    }

    /** Writes the entity without its type's "id". */
    public class_2487 method_5647(class_2487 nbt) {
        // Minecraft writes position and rotation as "Pos" and "Rotation" lists, velocity as
        // "Motion", and "Tags" as a list of strings. Here each coordinate is a separate double,
        // velocity is not saved, and tags are an int-valued compound.
        nbt.putUuid("UUID", uuid);
        nbt.putDouble("X", x);
        nbt.putDouble("Y", y);
        nbt.putDouble("Z", z);
        nbt.putDouble("Yaw", yaw);
        nbt.putDouble("Pitch", pitch);
        if (customName != null) {
            nbt.method_10582("CustomName", customName);
        }
        class_2487 tags = new class_2487();
        commandTags.forEach(tag -> tags.method_10569(tag, 1));
        nbt.method_10566("Tags", tags);
        return nbt;
    }

    public void readNbt(class_2487 nbt) {
        if (nbt.method_25928("UUID")) {
            uuid = nbt.method_25926("UUID");
        }
        method_5808(nbt.getDouble("X"), nbt.getDouble("Y"), nbt.getDouble("Z"), (float) nbt.getDouble("Yaw"), (float) nbt.getDouble("Pitch"));
        customName = nbt.method_10545("CustomName") ? nbt.method_10558("CustomName") : null;
        commandTags.clear();
        commandTags.addAll(nbt.method_10562("Tags").method_10541());
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    /** Every entity here is 0.6 wide and 1.8 tall. */
    public class_238 method_5829() {
        return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    @Override
    public String toString() {
        return class_1299.method_5890(type) + " '" + method_5477().getString() + "' " + uuid + " at " + method_24515() + " tags=" + commandTags;
    }
}
