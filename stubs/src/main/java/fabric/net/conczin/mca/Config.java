// Stand-in for MCA's config: the one setting the mod reads.
package fabric.net.conczin.mca;

public final class Config {
    private static final Config INSTANCE = new Config();

    /** The tombstone block for a dead villager: an id, a bare name meaning "mca:". */
    public String defaultHeadstoneType = "cross_headstone";

    public static Config getInstance() {
        return INSTANCE;
    }
}
