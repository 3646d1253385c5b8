/*
 * Immutable snapshot pairing a timestamp and source with a RangePair, a FlagPair, a level and a
 * scale. It satisfies BatteryState by returning the stored range and flags unchanged. Level and
 * scale are kept raw, with no ratio computed here.
 */
package app.state;

public class BatteryReading implements BatteryState {
    public final long timestamp;
    public final ReadingSource source;
    public final RangePair range;
    public final FlagPair flags;
    public final int level;
    public final int scale;

    public BatteryReading(long timestamp, ReadingSource source, RangePair range, FlagPair flags, int level, int scale) {
        this.timestamp = timestamp;
        this.source = source;
        this.range = range;
        this.flags = flags;
        this.level = level;
        this.scale = scale;
    }

    @Override
    public RangePair getRange() {
        return range;
    }

    @Override
    public FlagPair getFlags() {
        return flags;
    }

    public ReadingSource getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The comparison is strict, so a reading stamped exactly at time returns false.
     */
    public boolean isBefore(long time) {
        return timestamp < time;
    }
}
