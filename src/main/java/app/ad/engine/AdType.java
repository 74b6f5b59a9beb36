/*
 * Lists ad placements, each mapped to a format string; several placements share "FULL", so the
 * string does not identify one placement.
 */
package app.ad.engine;

public enum AdType {
    FLOATING("ICON"), BANNER("BANNER"), INTERSTITIAL("FULL"),
    INTRO("FULL"), HOME_SECTION("FULL"), VIRTUAL("VIRTUAL"),
    LOADING("FULL"), INTERSTITIAL_OLD("FULL");

    private String type;

    AdType(String type) {
        this.type = type;
    }

    public final String getType() {
        return type;
    }
}
