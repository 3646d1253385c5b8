/*
 * Read-only view exposing a RangePair and a FlagPair, implemented by BatteryReading.
 */
package app.state;

public interface BatteryState {
    RangePair getRange();
    FlagPair getFlags();
}
