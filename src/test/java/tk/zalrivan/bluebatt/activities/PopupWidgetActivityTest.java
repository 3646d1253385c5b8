/*
 * Opens the popup through PopupWidgetJob with a stored level of 40 for a bonded headset. It then
 * checks that dragging and the back press move and close the popup, and that the threads the popup
 * starts end after it is destroyed. openPopup keeps the controller in a field so the thread test
 * can destroy the same activity it opened. awaitY and drag wait by sleeping and idling the main
 * looper so the popup's slide and threads can run.
 */
package tk.zalrivan.bluebatt.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.bluetooth.BatteryDevice;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.services.PopupWidgetJob;
import tk.zalrivan.bluebatt.views.BatteryView;

/**
 * The popup opened with the stored levels (PopupWidgetJob's fallback): a short drag springs back,
 * a drag down past 100 dp or back slides it off the screen and closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupWidgetActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<PopupWidgetActivity> controller;

    private PopupWidgetActivity openPopup() throws Exception {
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:AA");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(headset));
        BatteryDevice device = BatteryDevice.create(app, headset);
        // The level is written before the job is called, so the job has a known level to show and
        // starts the popup activity from the application.
        device.updateLevels(app, new int[]{40}, true);
        PopupWidgetJob.showPopupWidgetIfKnown(app, device);
        controller = Robolectric.buildActivity(PopupWidgetActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        PopupWidgetActivity popup = controller.get();
        assertEquals(40, ((BatteryView) popup.popupLayout.getChildAt(0)).getDevice().getBatteryLevel());
        // The test waits for the slide-in to reach y 0 before any drag.
        awaitY(popup, 0);
        return popup;
    }

    private static void awaitY(PopupWidgetActivity popup, float y) throws InterruptedException {
        // The loop runs up to 300 rounds of 16 ms, about 4.8 s. A NaN target never equals getY(),
        // so with NaN the loop ends only when the popup finishes or the rounds run out.
        for (int i = 0; i < 300 && popup.popupLayout.getY() != y && !popup.isFinishing(); i++) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void drag(LinearLayout layout, float toY) throws InterruptedException {
        Thread.sleep(50); // the previous gesture's thread ends
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        // The move comes 100 ms after the press at y 20, so the distance dragged is toY minus 20.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, toY, 0));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // The looper is idled between the move and the release so the layout has followed the move
        // before the up event arrives.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    @Test
    public void swipeDownOrBackSlidesThePopupAway() throws Exception {
        PopupWidgetActivity popup = openPopup();
        // A 40 px drag is short, so the popup should spring back to 0 and stay open.
        drag(popup.popupLayout, 60);
        awaitY(popup, 0);
        assertEquals(0f, popup.popupLayout.getY(), 0f);
        assertFalse(popup.isFinishing());

        // A 150 px drag goes far enough down to slide the popup off and finish it.
        drag(popup.popupLayout, 20 + 150);
        awaitY(popup, Float.NaN);
        // The final y lies well below the resting place, showing the popup slid down rather than
        // closing where it was.
        assertTrue(popup.popupLayout.getY() > 470);
        assertTrue(popup.isFinishing());

        // A second popup is opened from scratch, so the back press is checked on a popup that was
        // never dragged; controller now points to this one.
        PopupWidgetActivity second = openPopup();
        second.onBackPressed();
        awaitY(second, Float.NaN);
        assertTrue(second.isFinishing());
    }

    @Test
    public void thePopupsThreadsEndOnceItIsDestroyed() throws Exception {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        openPopup();
        List<Thread> started = new ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (!before.contains(thread) && Arrays.stream(stack).anyMatch(
                    frame -> frame.getClassName().startsWith(PopupWidgetActivity.class.getName() + "$"))) {
                started.add(thread);
            }
        });
        assertFalse(started.isEmpty());
        controller.pause().stop().destroy();
        // The 4 s slide fallback ends on its own; the interstitial check (never loaded here) must
        // end with the popup.
        for (int i = 0; i < 400 && started.stream().anyMatch(Thread::isAlive); i++) MainScreen.pause(25);
        assertTrue(started.stream().noneMatch(Thread::isAlive));
    }
}
