// Stand-in for Bewitchment's werewolf, a hostile creature.
package moriyashiine.bewitchment.common.entity.living;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;

public class WerewolfEntity extends class_1309 {
    public WerewolfEntity(class_1299<WerewolfEntity> type, class_1937 world) {
        super(type, world);
    }
}
