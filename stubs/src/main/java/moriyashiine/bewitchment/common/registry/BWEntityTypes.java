// Stand-in for Bewitchment's entity types.
package moriyashiine.bewitchment.common.registry;

import moriyashiine.bewitchment.common.entity.living.VampireEntity;
import moriyashiine.bewitchment.common.entity.living.WerewolfEntity;
import net.minecraft.class_1299;
import net.minecraft.class_2960;

public final class BWEntityTypes {
    public static final class_1299<WerewolfEntity> WEREWOLF = new class_1299<>(new class_2960("bewitchment", "werewolf"), WerewolfEntity::new);
    public static final class_1299<VampireEntity> VAMPIRE = new class_1299<>(new class_2960("bewitchment", "vampire"), VampireEntity::new);
}
