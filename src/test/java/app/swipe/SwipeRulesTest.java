/*
 * Drives MainActivity with synthetic touch gestures from MainScreen and checks the screen's mode,
 * discovery and view positions once the motion settles. A swipe up past the threshold moves the
 * mode from 0 to 1, and a long swipe down on the found list brings it back to 0. A row swiped
 * right opens a GATT client for its device and animates until that read ends.
 */
package app.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.battery.DensityUtils;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.activities.MainActivity;
import tk.zalrivan.bluebatt.activities.MainScreen;

/**
 * A release completes a swipe only once the drag passed 50 dp; a shorter one springs back.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeRulesTest {

    private final BluetoothDevice headset = MainScreen.device("00:11:22:33:44:01", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC);

    private static void swipeUp(MainActivity activity, float dp) {
        View root = activity.findViewById(R.id.layout_activity_main);
        // Starts 5 px above the root's bottom edge, so the gesture begins inside the view, and
        // moves straight up by the given dp converted to pixels.
        float bottom = root.getHeight() - 5;
        MainScreen.swipe(root, 100, bottom, 100, bottom - DensityUtils.dpToPx(dp, activity));
    }

    @Test
    public void shortSwipeUpSpringsBack() {
        MainActivity activity = MainScreen.open(headset);
        View paired = activity.findViewById(R.id.sv_paired_devices);
        float restY = paired.getY();
        // 30 dp is below the 50 dp threshold.
        swipeUp(activity, 30);
        assertTrue(MainScreen.settle(() -> paired.getY() == restY));
        // Waits past the return animation so that a late mode change would still be caught.
        MainScreen.pause(300);
        assertEquals(0, activity.getMode());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void foundListSwipedDownFarReturnsToThePairedList() {
        MainActivity activity = MainScreen.open(headset);
        // 120 dp clears the threshold, moving the screen to mode 1.
        swipeUp(activity, 120);
        assertTrue(MainScreen.settle(() -> activity.getMode() == 1));

        View root = activity.findViewById(R.id.layout_activity_main);
        // Starts above the found list, at half its top position, and the gesture drags 120 dp down
        // from there.
        float y = activity.findViewById(R.id.sv_found_devices).getY() / 2;
        MainScreen.swipe(root, 100, y, 100, y + DensityUtils.dpToPx(120, activity));
        assertTrue(MainScreen.settle(() -> activity.getMode() == 0));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(activity.findViewById(R.id.sv_paired_devices).getY() > 0);
    }

    @Test
    public void rowSwipedRightReadsItsDeviceAndSlidesBackWhenTheReadEnds() {
        BluetoothDevice band = MainScreen.device("00:11:22:33:44:02", "Band", BluetoothDevice.DEVICE_TYPE_LE);
        MainActivity activity = MainScreen.open(band);
        LinearLayout row = MainScreen.rowViews(activity).get(0);
        float restX = row.getX();

        float x = DensityUtils.dpToPx(150, activity);
        MainScreen.swipe(row, x, 50, x + DensityUtils.dpToPx(120, activity), 50);
        // A rotated first child marks the refresh in progress; meanwhile the row sits at x 0 and
        // one GATT client is open for the device.
        assertTrue(MainScreen.settle(() -> row.getChildAt(0).getRotation() != 0));
        assertEquals(0f, row.getX(), 0f);
        assertEquals(1, shadowOf(band).getBluetoothGatts().size());

        // The GATT read gets no answer; after its 3 s timeout the repository ends the refresh.
        MainScreen.pause(3000);
        assertTrue(MainScreen.settle(() -> row.getX() == restX));
        assertEquals(0f, row.getChildAt(0).getRotation(), 0f);
        // restX is not 0, so the return to it is a real move back.
        assertNotEquals(0f, restX);

        // A second refresh releases the first one's GATT client before it opens its own.
        MainScreen.pause(300);
        MainScreen.swipe(row, x, 50, x + DensityUtils.dpToPx(120, activity), 50);
        assertTrue(MainScreen.settle(() -> shadowOf(band).getBluetoothGatts().size() == 2));
        // The first client, opened by the earlier refresh, is reported closed.
        assertTrue(shadowOf(shadowOf(band).getBluetoothGatts().get(0)).isClosed());
        assertTrue(MainScreen.settle(() -> row.getX() == restX));
    }
}
