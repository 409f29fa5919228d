// Stand-in for Minecraft's LivingEntity (class_1309): health, and damage that asks Fabric's
// ALLOW_DAMAGE and ALLOW_DEATH before it hurts and kills.
package net.minecraft;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public class class_1309 extends class_1297 {
    private static final float MAX_HEALTH = 20.0F;

    private float health = MAX_HEALTH;

    public class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    public float method_6032() {
        return health;
    }

    public void method_6033(float health) {
        this.health = Math.max(0.0F, Math.min(health, MAX_HEALTH));
    }

    public boolean method_29504() {
        return health <= 0.0F;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && health > 0.0F;
    }

    public boolean method_6109() {
        return false;
    }

    /**
     * A refused death leaves the entity as it is, at zero health unless a listener changed it.
     */
    public boolean method_5643(class_1282 source, float amount) {
        if (method_31481() || method_29504()
                || !ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        method_6033(health - amount);
        if (method_29504() && ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
            onDeath(source);
            method_31472();
        }
        return true;
    }

    /** What a kind of entity does when it dies, before it leaves the world. */
    protected void onDeath(class_1282 source) {
    }

    @Override
    public class_2487 method_5647(class_2487 nbt) {
        super.method_5647(nbt);
        nbt.putDouble("Health", health);
        return nbt;
    }

    @Override
    public void readNbt(class_2487 nbt) {
        super.readNbt(nbt);
        if (nbt.method_10545("Health")) {
            method_6033((float) nbt.getDouble("Health"));
        }
    }
}
