// Stand-in for Bewitchment's vampire, a hostile creature.
package moriyashiine.bewitchment.common.entity.living;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;

public class VampireEntity extends class_1309 {
    public VampireEntity(class_1299<VampireEntity> type, class_1937 world) {
        super(type, world);
    }
}
