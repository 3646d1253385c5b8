/*
 * Follows one headset connection end to end. The ACL broadcast, with the popup preference on,
 * schedules job 1340. The test runs that job by hand, writes a battery line to the headset's
 * socket and opens the activity the job started. It checks that the popup row shows 70 and waits
 * for the layout to slide to y 0. A tap must then launch SplashActivity and finish the popup.
 * Sleep loops wait for the reading, and looper idles drive the animation and activity starts.
 */
package tk.zalrivan.bluebatt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;

import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.activities.PopupWidgetActivity;
import tk.zalrivan.bluebatt.activities.SplashActivity;
import tk.zalrivan.bluebatt.views.BatteryView;

/**
 * Popup widget: a connect with the popup preference on schedules PopupWidgetJob, which reads the
 * headset and opens the popup with the level; the popup slides in and a tap opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupWidgetTest {

    @Test
    public void connectOpensPopupShowingTheReadLevel() throws Exception {
        BlueBatt app = (BlueBatt) RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A bonded classic device with a name and one service UUID, so the app sees a paired
        // headset it can read.
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(headset).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        shadowOf(headset).setUuids(new ParcelUuid[]{ParcelUuid.fromString("0000111e-0000-1000-8000-00805f9b34fb")});
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_popup_widget), true).commit();

        // Sent as a real broadcast, so the registered receiver handles it once the looper is
        // idled.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        shadowOf(Looper.getMainLooper()).idle();
        // Id 1340 identifies the popup job; if nothing was scheduled, this is null and the next
        // line fails.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1340);
        assertEquals(PopupWidgetJob.class.getName(), job.getService().getClassName());

        PopupWidgetJob service = Robolectric.buildService(PopupWidgetJob.class).create().get();
        // The job receives the extras the receiver stored with it, so it reads the same headset.
        assertTrue(service.onStartJob(new JobParameters(null, null, 1340, job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        BluetoothSocket socket = null;
        for (int i = 0; i < 500 && (socket = app.getSocket(headset)) == null; i++) {
            Thread.sleep(10);
        }
        // the headset reports 6 on the 0..9 scale: 70 %
        shadowOf(socket).getInputStreamFeeder().write("AT+IPHONEACCEV=1,1,6\r".getBytes());
        // Gives up silently after about five seconds; the started-activity assertion then catches
        // a job that never finished.
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        // Idles so an activity start queued on the main looper is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupWidgetActivity.class.getName(), intent.getComponent().getClassName());

        // setup runs create, start and resume with the job's intent, which carries the level the
        // row shows.
        PopupWidgetActivity popup = Robolectric.buildActivity(PopupWidgetActivity.class, intent).setup().get();
        LinearLayout layout = popup.findViewById(R.id.ll_popup_widget);
        BatteryView row = (BatteryView) layout.getChildAt(0);
        assertEquals(70, row.getDevice().getBatteryLevel());
        // The layout starts below its resting place. The loop steps about one 16 ms frame at a
        // time, for up to about five seconds, until y reaches 0.
        for (int i = 0; i < 300 && layout.getY() > 0; i++) {
            Thread.sleep(16);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0f, layout.getY(), 0f);

        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 20, 0));
        Intent opened = shadowOf(popup).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(SplashActivity.class.getName(), opened.getComponent().getClassName());
        // The popup closes itself once it has opened the app.
        assertTrue(popup.isFinishing());
    }
}
