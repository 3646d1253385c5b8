/*
 * Runs NBIJob against two paired devices and checks what it produces: notification 3051's title
 * and text, the voice clip played, and the standard widget's device name. Each test starts the job
 * with the extras ConnectedDevicesEventsBR sets, then feeds the battery report the job waits for.
 * The report arrives either as a line on the device's socket or as a BLE scan result. The helpers
 * then poll with 10 ms sleeps until the job calls jobFinished.
 */
package tk.zalrivan.bluebatt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.bluetooth.BatteryDevice;
import app.bluetooth.BatteryScanCallback;
import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.activities.MainScreen;
import tk.zalrivan.bluebatt.utils.StandardWidgetProvider;

/**
 * Notification icon and voice prompt: NBIJob reads the device, posts notification 3051 with the
 * level text, plays the clip of the level and updates the home-screen widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class NBIJobTest {
    private final BlueBatt app = (BlueBatt) RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        // Runs before each test: the adapter reports enabled, and AsyncTask bodies run on the
        // calling thread.
        shadowOf(adapter).setEnabled(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the job as ConnectedDevicesEventsBR schedules it for the notification icon. */
    private NBIJob startJob(BluetoothDevice device) {
        PersistableBundle extras = new PersistableBundle();
        // The notification flag is 1 and the popup flag is 0, so only the notification path is
        // asked for.
        extras.putString("bt_device_address", device.getAddress());
        extras.putInt("has_to_show_notification", 1);
        extras.putInt("has_to_show_popup_widget", 0);
        extras.putLong("scheduling_time_millis", System.currentTimeMillis());
        NBIJob job = Robolectric.buildService(NBIJob.class).create().get();
        // True means the job goes on after onStartJob returns and reports finishing itself.
        assertTrue(job.onStartJob(new JobParameters(null, null, 1343, extras, null, null, 0, false, false, false, null, null, null)));
        return job;
    }

    private static void awaitFinished(NBIJob job) throws InterruptedException {
        // Up to 500 polls of 10 ms, about five seconds, before the assertion fails a job that
        // never finished.
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3051);
    }

    @Test
    public void headsetNotificationVoicePromptAndWidget() throws Exception {
        // Turns on voice prompts and the standard widget, so this run both plays a clip and
        // updates the widget.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_voice_prompts), true)
                .putBoolean(app.getString(R.string.pref_standard_widget), true).commit();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source gets an empty MediaInfo so MediaPlayer accepts any clip. Each player
        // created is recorded, so the test can count plays and read the clip's resource id.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // A live widget id gives the job's widget update a view to write to.
        int widget = shadowOf(widgets).createWidget(StandardWidgetProvider.class, R.layout.standard_widget_layout);
        BluetoothDevice headset = MainScreen.paired("00:11:22:33:44:66", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC, "0000111e-0000-1000-8000-00805f9b34fb");
        // an earlier reading: the prompt plays only for a device read before
        BatteryDevice.create(app, headset).updateLevels(app, new int[]{50}, true);

        NBIJob job = startJob(headset);
        BluetoothSocket socket = null;
        // The job opens the socket itself; this waits up to about five seconds for the app to
        // expose it before writing the report.
        for (int i = 0; i < 500 && (socket = app.getSocket(headset)) == null; i++) {
            Thread.sleep(10);
        }
        // The same report as in PopupWidgetTest, level 6 on the 0..9 scale, gives the 70% checked
        // below.
        shadowOf(socket).getInputStreamFeeder().write("AT+IPHONEACCEV=1,1,6\r".getBytes());
        awaitFinished(job);

        assertEquals("Headset", shadowOf(notification()).getContentTitle().toString());
        assertEquals("70%", shadowOf(notification()).getContentText().toString());
        // Exactly one clip played, and it is the clip for the same 70% the notification shows.
        assertEquals(1, players.size());
        assertEquals(R.raw.battery_70, players.get(0).getSourceResId());
        TextView name = shadowOf(widgets).getViewFor(widget).findViewById(R.id.standard_widget_device_name_tv);
        // The widget text may land after the job finishes, so the loop idles the main looper
        // between sleeps for up to three seconds.
        for (int i = 0; i < 300 && !name.getText().toString().equals("Headset"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Headset", name.getText().toString());
    }

    @Test
    public void podsNotificationListsLeftRightAndCase() throws Exception {
        BluetoothDevice pods = MainScreen.paired("00:11:22:33:44:77", "Pods", BluetoothDevice.DEVICE_TYPE_CLASSIC, "74ec2172-0bad-4d01-8f77-997b2be0722a");
        // Granted before the job starts; the next line expects the job to have registered a scan
        // callback already.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NBIJob job = startJob(pods);
        // The first registered callback is the one the job's scan started.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // buds 0x98 and case 0x0A: left 80 %, right 90 %, case 100 %
        byte[] data = {12, (byte) 0xFF, 0x4C, 0x00, 0x07, 0x19, 0x01, 0x0E, 0x20, 0x20, (byte) 0x98, 0x0A, 0x00};
        // Delivers one result for the paired pods at RSSI -40, as the scanner would.
        callback.onScanResult(1, new ScanResult(pods, ScanRecord.parseFromBytes(data), -40, 0));
        ((BatteryScanCallback) callback).setScanning(false);
        awaitFinished(job);

        // The parts are separated by two spaces.
        assertEquals("Left: 80%  Right: 90%  Case: 100%", shadowOf(notification()).getContentText().toString());
    }
}
