/*
 * Immutable pair of charging and plugged booleans, fixed in the constructor.
 */
package app.state;

public class FlagPair {
    public final boolean charging;
    public final boolean plugged;

    public FlagPair(boolean charging, boolean plugged) {
        this.charging = charging;
        this.plugged = plugged;
    }
}
