// Stand-in for Bewitchment's transformations.
package moriyashiine.bewitchment.common.registry;

public enum BWTransformations {
    HUMAN,
    WEREWOLF,
    VAMPIRE
}
