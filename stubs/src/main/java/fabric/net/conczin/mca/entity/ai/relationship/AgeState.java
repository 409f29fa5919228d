// Stand-in for MCA's villager age stages.
package fabric.net.conczin.mca.entity.ai.relationship;

public final class AgeState {
    /** The length of childhood in ticks, as for a vanilla baby. */
    public static int getMaxAge() {
        return 24000;
    }
}
