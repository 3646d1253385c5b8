/*
 * Fills the database through real code paths, with Robolectric's clock set to fixed instants.
 * Connect and disconnect broadcasts go to ConnectedDevicesEventsBR and readings go through
 * BatteryDevice.updateLevels, each followed by JobWork.runQueued. Each test then opens
 * DeviceActivity by tapping the headset's row on the main screen. The charts fill from queries
 * that post back to the main looper, so values() and await() alternate sleeping and idling until
 * the data arrives. Tests cover the level and usage charts, their range toggles, the locked
 * premium charts and CustomView's multiple choice on its own.
 */
package tk.zalrivan.bluebatt.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.battery.BatteryDbKt;
import app.bluetooth.BatteryDevice;
import kotlin.Unit;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.services.ConnectedDevicesEventsBR;
import tk.zalrivan.bluebatt.services.local_db.JobWork;
import toggle.CustomView;

/**
 * The app's classes are instrumented so that the instants they stamp on stored rows and the
 * charts' "now" follow Robolectric's clock, which the test moves on by hours.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class, instrumentedPackages = {"app.", "tk.zalrivan.bluebatt."})
public class DeviceActivityTest {
    // START below is 20000 whole days plus 9 hours, so START + 3 * HOUR is 12:00 on the same day.
    private static final long HOUR = 3600000L;
    // 2024-10-04 09:00 UTC
    private static final long START = 20000 * 24 * HOUR + 9 * HOUR;
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothDevice headset =
            MainScreen.device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC);

    /** Opens the main screen at 12:00, taps the headset's row and opens the screen it asks for. */
    private DeviceActivity openFromRow() {
        return openFromRow(START + 3 * HOUR);
    }

    private DeviceActivity openFromRow(long now) {
        // The clock is set before the main screen opens, because the instant of opening becomes
        // the charts' now.
        SystemClock.setCurrentTimeMillis(now);
        MainActivity main = MainScreen.open(headset);
        LinearLayout row = MainScreen.rowViews(main).get(0);
        // A down and an up at the same point, (300, 20), with no movement between them, make a tap
        // rather than a swipe.
        MainScreen.touch(row, MotionEvent.ACTION_DOWN, 300, 20);
        MainScreen.touch(row, MotionEvent.ACTION_UP, 300, 20);
        // The shadow records the intent the tap started, and the intent is then built into a real
        // DeviceActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
    }

    private static <T extends View> T child(DeviceActivity activity, int layout, Class<T> type, int index) {
        ViewGroup group = activity.findViewById(layout);
        List<T> found = new ArrayList<>();
        // Only direct children of the layout are searched, and index counts only the children of
        // the given type.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) found.add(type.cast(group.getChildAt(i)));
        }
        return found.get(index);
    }

    /** The y values of the chart's first (own) data set, once the chart's query has delivered. */
    private static List<Float> values(Chart<?> chart, ChartData<?> old) {
        // Passing the chart's earlier data makes this wait for a fresh delivery after a range
        // change, instead of returning the old set still on screen.
        await(() -> chart.getData() != null && chart.getData() != old);
        List<Float> ys = new ArrayList<>();
        for (Entry e : chart.getData().getDataSets().get(0).getValues()) ys.add(e.getY());
        return ys;
    }

    /** The queries run on their own threads and post to the main looper: sleep and idle in turn. */
    private static void await(BooleanSupplier done) {
        // Up to 250 rounds of 20 ms, about 5 s, before the assert fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) MainScreen.pause(20);
        assertTrue(done.getAsBoolean());
    }

    private void receive(String action) throws Exception {
        // The receiver is called directly with the headset as EXTRA_DEVICE, and the work it queued
        // is run at once.
        new ConnectedDevicesEventsBR().onReceive(context, new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        JobWork.runQueued();
    }

    @Test
    public void tappingARowShowsTheDevicesStoredHistoryAndTheTogglesChangeTheRange() throws Exception {
        // Connected 09:00-11:00; levels read at 11:30 and 11:45.
        SystemClock.setCurrentTimeMillis(START);
        receive(BluetoothDevice.ACTION_ACL_CONNECTED);
        SystemClock.setCurrentTimeMillis(START + 2 * HOUR);
        receive(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        BatteryDevice device = BatteryDevice.create(context, headset);
        SystemClock.setCurrentTimeMillis(START + 150 * 60000L);
        // Each update is followed by runQueued, so the reading is stored before the clock moves
        // again.
        device.updateLevels(context, new int[]{80}, true);
        JobWork.runQueued();
        SystemClock.setCurrentTimeMillis(START + 165 * 60000L);
        device.updateLevels(context, new int[]{60}, true);
        JobWork.runQueued();

        DeviceActivity activity = openFromRow();
        assertEquals("00:11:22:33:44:01", ((TextView) activity.findViewById(R.id.tv_mac_address)).getText().toString());
        LineChart levels = child(activity, R.id.fl_battery_level, LineChart.class, 0);
        BarChart usage = child(activity, R.id.fl_usage_time, BarChart.class, 0);
        // Both readings fall inside the default one-day range that ends at 12:00.
        assertEquals(Arrays.asList(80f, 60f), values(levels, null));
        // One bar per day of the last 7, today's holding the 2 connected hours.
        assertEquals(Arrays.asList(0f, 0f, 0f, 0f, 0f, 0f, 2f), values(usage, null));
        float now = levels.getXAxis().getAxisMaximum();
        // The x axis is in minutes, where 1440 is one day, so the default range spans the last 24
        // h.
        assertEquals(now - 1440, levels.getXAxis().getAxisMinimum(), 0.5f);

        // Single choice: "3 days" replaces "1 day" and the level chart spans 3 days.
        CustomView levelRange = child(activity, R.id.fl_battery_level, CustomView.class, 0);
        ChartData<?> old = levels.getData();
        // Element 1 of the toggle is the three-day range.
        levelRange.getChildAt(1).performClick();
        assertArrayEquals(new boolean[]{false, true}, levelRange.getStates());
        assertEquals(now - 3 * 1440, levels.getXAxis().getAxisMinimum(), 0.5f);
        // The same two values come back, now from a query over three days.
        assertEquals(Arrays.asList(80f, 60f), values(levels, old));

        old = usage.getData();
        child(activity, R.id.fl_usage_time, CustomView.class, 0).getChildAt(1).performClick();
        // The usage toggle's second range yields 15 bars.
        assertEquals(15, values(usage, old).size());
    }

    @Test
    public void levelsAreQueriedUpToTheGivenEndAndTheChartEndsNow() throws Exception {
        // Read at 11:00 and at 12:00, the moment the screen opens.
        BatteryDevice device = BatteryDevice.create(context, headset);
        for (int hour = 2; hour <= 3; hour++) {
            SystemClock.setCurrentTimeMillis(START + hour * HOUR);
            // Hour 2 stores 90 - 20 = 70 at 11:00, and hour 3 stores 60 at 12:00, the instant the
            // screen opens, which the chart still includes.
            device.updateLevels(context, new int[]{90 - 10 * hour}, true);
            JobWork.runQueued();
        }
        DeviceActivity activity = openFromRow();
        assertEquals(Arrays.asList(70f, 60f), values(child(activity, R.id.fl_battery_level, LineChart.class, 0), null));

        int[] found = {-1};
        // The query ends at 11:30, between the two readings, so only the 11:00 one is in range.
        // The Kotlin callback must return Unit.
        BatteryDbKt.queryBatteryLevels(activity, device, START, START + 150 * 60000L, rows -> {
            found[0] = rows.size();
            return Unit.INSTANCE;
        });
        assertEquals(1, found[0]);
    }

    @Test
    public void aConnectionOpenSinceBeforeTheWeekCountsOnEachOfItsDays() throws Exception {
        // Connected at 09:00 eight days ago and not since disconnected; the screen opens at 12:00.
        SystemClock.setCurrentTimeMillis(START);
        receive(BluetoothDevice.ACTION_ACL_CONNECTED);
        // (8 × 24 + 3) h after START is 12:00 eight days later. The connection that is still open
        // then covers six whole days at 24 h each, plus today from midnight to noon, 12 h.
        DeviceActivity activity = openFromRow(START + (8 * 24 + 3) * HOUR);
        BarChart usage = child(activity, R.id.fl_usage_time, BarChart.class, 0);
        assertEquals(Arrays.asList(24f, 24f, 24f, 24f, 24f, 24f, 12f), values(usage, null));
    }

    @Test
    public void withAdsAllowedTheAdSlotShowsThePremiumPromo() {
        DeviceActivity activity = openFromRow();
        FrameLayout slot = activity.findViewById(R.id.fl_ad_device_rectangle);
        // The ad slot must exist in the layout, and within about 5 s it must hold some view.
        assertNotNull(slot);
        // The stand-in's native ad fails to load, so the slot falls back to the promo.
        await(() -> slot.getChildCount() > 0);
    }

    @Test
    public void withoutPremiumTheLockedChartsShowPlaceholdersAndATapOpensPremium() {
        DeviceActivity activity = openFromRow();
        BarChart usage = child(activity, R.id.fl_battery_usage, BarChart.class, 0);
        LineChart status = child(activity, R.id.fl_connection_status, LineChart.class, 0);
        // Both locked charts get their placeholder data before the titles and colors are checked.
        await(() -> usage.getData() != null && status.getData() != null);
        // Each locked title is the chart's name followed by " - " and the unlock text.
        String locked = " - " + activity.getString(R.string.unlock_with_premium);
        assertEquals(activity.getString(R.string.battery_usage) + locked,
                ((TextView) activity.findViewById(R.id.tv_battery_usage)).getText().toString());
        assertEquals(activity.getString(R.string.connection_status) + locked,
                ((TextView) activity.findViewById(R.id.tv_connection_status)).getText().toString());
        assertEquals(Color.GRAY, usage.getData().getDataSets().get(0).getColor());
        assertEquals(Color.GRAY, status.getData().getDataSets().get(0).getColor());
        // Placeholder bars for the 7 days and today.
        assertEquals(8, usage.getData().getDataSets().get(0).getValues().size());

        // The disabled range toggle ignores a tap.
        CustomView range = child(activity, R.id.fl_battery_usage, CustomView.class, 0);
        range.getChildAt(1).performClick();
        // The toggle is disabled, so onTap returns early and the states stay at the first range.
        assertArrayEquals(new boolean[]{true, false}, range.getStates());
        // The usage axis still spans 7 units, the week range.
        assertEquals(usage.getXAxis().getAxisMaximum() - 7, usage.getXAxis().getAxisMinimum(), 0.5f);

        usage.performClick();
        // getNextStartedActivity consumes the recorded intent, so the next check sees only the one
        // started by the tap on the status chart.
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        status.performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void multipleChoiceToggleFlipsTheTappedElementOnly() {
        CustomView toggle = new CustomView(context);
        List<Integer> tapped = new ArrayList<>();
        toggle.enableMultipleChoice(true);
        // The array starts with L selected. The taps flip R and then L, leaving {false, true,
        // false}.
        toggle.setElements(Arrays.asList("L", "R", "C"), new boolean[]{true, false, false});
        toggle.setOnValueChangedListener(i -> {
            tapped.add(i);
            // The Kotlin listener type returns Unit, so the Java lambda returns Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
        toggle.getChildAt(1).performClick();
        toggle.getChildAt(0).performClick();
        assertArrayEquals(new boolean[]{false, true, false}, toggle.getStates());
        // The listener received the tapped indices in the order of the taps.
        assertEquals(Arrays.asList(1, 0), tapped);
    }
}
