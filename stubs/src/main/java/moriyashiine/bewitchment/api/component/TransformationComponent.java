// Stand-in for Bewitchment's transformation component of a player.
package moriyashiine.bewitchment.api.component;

import moriyashiine.bewitchment.common.registry.BWTransformations;

public class TransformationComponent {
    private BWTransformations transformation = BWTransformations.HUMAN;

    public BWTransformations getTransformation() {
        return transformation;
    }

    public void setTransformation(BWTransformations transformation) {
        this.transformation = transformation;
    }
}
