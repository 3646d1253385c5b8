/*
 * Immutable low/high int pair; the constructor does not require low to be at most high.
 */
package app.state;

public class RangePair {
    public final int low;
    public final int high;

    public RangePair(int low, int high) {
        this.low = low;
        this.high = high;
    }
}
