/*
 * Starts NBIJob the way a connect does and checks the levels it stores per device, for an LE
 * battery-service device, a hands-free headset and a device found by LE scan. For the headset it
 * also checks the AT replies sent back. JobWork is installed as a shadow and reset before each
 * test, and its runQueued runs the work it holds. reportedLevel drives ClientSocketThread on its
 * own over a finite input stream to pin down its parsing rules.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobParameters;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PersistableBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.io.OutputStream;

import app.battery.BatteryDatabase;
import app.battery.DeviceStorage;
import tk.zalrivan.bluebatt.activities.MainScreen;
import tk.zalrivan.bluebatt.services.NBIJob;
import tk.zalrivan.bluebatt.services.local_db.JobWork;

/**
 * Each way of reading a level, started as the app starts it on a connect: NBIJob syncs the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class BatteryReadingTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        // AsyncTasks execute on the calling thread, so their work is done by the time the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JobWork.reset();
    }

    private NBIJob startJob(BluetoothDevice device) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("bt_device_address", device.getAddress());
        NBIJob job = Robolectric.buildService(NBIJob.class).create().get();
        job.onStartJob(new JobParameters(null, null, 1343, extras, null, null, 0, false, false, false, null, null, null));
        return job;
    }

    private static void awaitFinished(NBIJob job) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, then fails if the job still has not finished.
        for (int i = 0; i < 500 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    private static int[] storedLevels(BluetoothDevice device) {
        // Levels are keyed by the address read as a hexadecimal number with the colons removed, so
        // 00:00:00:00:01:0A becomes 0x10A, which is 266. The first stored entry for that key is
        // returned.
        return (int[]) new DeviceStorage(RuntimeEnvironment.getApplication()).readBatteryLevels()
                .get(Long.parseLong(device.getAddress().replace(":", ""), 16)).get(0);
    }

    @Test
    public void gattBatteryLevelReachesSessionStorageAndDatabase() throws Exception {
        // 0000180f is the standard Battery Service UUID, and answerGatt answers the read with 57.
        BluetoothDevice device = MainScreen.paired("00:00:00:00:01:0A", "Band", BluetoothDevice.DEVICE_TYPE_LE,
                "0000180f-0000-1000-8000-00805f9b34fb");
        NBIJob job = startJob(device);
        MainScreen.answerGatt(device, 57);

        awaitFinished(job);
        assertArrayEquals(new int[]{57}, storedLevels(device));
        // Runs the work JobWork holds before the database is queried.
        JobWork.runQueued();
        SQLiteDatabase db = new BatteryDatabase(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Joins each read to its levels, so one read of one level gives exactly one row.
        Cursor rows = db.rawQuery("SELECT r.device, l.batteryLevel FROM batteryLevelsRead r"
                + " JOIN battLevReadBattLev l ON l.batteryLevelsRead = r.id", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("00:00:00:00:01:0A", rows.getString(0));
        assertEquals(57, rows.getInt(1));
        rows.close();
        db.close();
    }

    @Test
    public void headsetReportsItsLevelOverTheHandsFreeSocket() throws Exception {
        BluetoothDevice device = MainScreen.paired("00:00:00:00:02:0B", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC,
                "0000111e-0000-1000-8000-00805f9b34fb");
        NBIJob job = startJob(device);
        tk.zalrivan.bluebatt.BlueBatt app = (tk.zalrivan.bluebatt.BlueBatt) job.getApplication();
        // The socket exists only once the job has created it, so this polls for up to about 5 s.
        for (int i = 0; i < 500 && app.getSocket(device) == null; i++) {
            Thread.sleep(10);
        }
        BluetoothSocket socket = app.getSocket(device);

        // The last line carries key 1 with value 6, which maps to (6 + 1) × 10 = 70 %.
        shadowOf(socket).getInputStreamFeeder().write(
                "AT+BRSF=191\rAT+CIND=?\rAT+CIND?\rAT+CMER=3,0,0,1\rAT+XAPL=ABCD-1234-0100,10\rAT+IPHONEACCEV=2,1,6,2,0\r".getBytes());

        awaitFinished(job);
        assertArrayEquals(new int[]{70}, storedLevels(device));
        String replies = read(shadowOf(socket).getOutputStreamSink());
        assertTrue(replies.startsWith("\r\n+BRSF: "));
        assertTrue(replies.contains("\r\n+CIND: (\"service\",(0,1))"));
        // After the indicator list and the current indicator values come four OKs: one for CIND?
        // and one each for CMER, XAPL and IPHONEACCEV.
        assertTrue(replies.contains("\r\n+CIND: 1,0,0,0,5,0,5\r\n\r\nOK\r\n\r\nOK\r\n\r\nOK\r\n\r\nOK\r\n"));
    }

    @Test
    public void aHeadsetConnectStillPendingAfterASecondIsClosedBeforeTheRetry() throws Exception {
        BluetoothDevice device = MainScreen.paired("00:00:00:00:02:0C", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC,
                "0000111e-0000-1000-8000-00805f9b34fb");
        // Robolectric hands every caller the same socket
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SocketConnectThread.handsfreeUuid);
        // blockConnect keeps connect() from returning, and the two settle calls then need the
        // socket to report connected and later not connected.
        shadowOf(socket).blockConnect();
        startJob(device);
        assertTrue(MainScreen.settle(socket::isConnected));
        assertTrue(MainScreen.settle(() -> !socket.isConnected()));
    }

    private static String read(InputStream in) throws Exception {
        // Reads only what is available right now, in a single call, and decodes it with the
        // platform charset.
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return new String(bytes);
    }

    /** The level the thread reports for these lines, -1 when it reports none. */
    private static int reportedLevel(String... lines) throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        for (String line : lines) {
            feeder.write((line + "\r").getBytes());
        }
        // run() is called on the test thread, so it has to return; closing the feeder ends the
        // stream it reads.
        feeder.close();
        int[] reported = {-1};
        new ClientSocketThread(socket) {
            @Override
            public void onLevelRead() {
                // Overwritten on each report, so the last level reported wins.
                reported[0] = getLevel();
            }
        }.run();
        return reported[0];
    }

    @Test
    public void headsetBatteryReportRules() throws Exception {
        // Apple key 1 is 0..9 for 10..100 %, among other keys
        assertEquals(10, reportedLevel("AT+IPHONEACCEV=1,1,0"));
        // After the count come key and value pairs, here (2,1) and (1,9), and key 1's 9 gives 100.
        assertEquals(100, reportedLevel("AT+IPHONEACCEV=2,2,1,1,9"));
        // the hands-free battery indicator is 2, in percent
        assertEquals(43, reportedLevel("AT+BIEV=2,43"));
        // Indicator 1 is skipped, and the later indicator 2 line still gives 43.
        assertEquals(43, reportedLevel("AT+BIEV=1,1", "AT+BIEV=2,43"));
        // out of range, malformed, or a socket that closes with no report give no level
        assertEquals(-1, reportedLevel("AT+IPHONEACCEV=1,1,10", "AT+BIEV=2,101"));
        assertEquals(-1, reportedLevel("AT+IPHONEACCEV=1,1", "AT+IPHONEACCEV=1,1,x", "AT+BIEV=2", "AT+BIEV=2,"));
        assertEquals(-1, reportedLevel("AT+BRSF=191", "AT+CIND=?"));
    }

    @Test
    public void leScanTakesLeftRightAndCaseFromTheStrongestAdvertisement() throws Exception {
        BluetoothDevice device = MainScreen.paired("00:00:00:00:05:0D", "Pods", BluetoothDevice.DEVICE_TYPE_CLASSIC,
                "74ec2172-0bad-4d01-8f77-997b2be0722a");
        // Granted before the job starts, since the job is what registers the scan callback read
        // next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NBIJob job = startJob(device);
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // manufacturer data: status byte 5 (0x20: not swapped, so right is byte 6's high digit),
        // byte 6 the buds, byte 7's low digit the case (0xA = 100 %)
        callback.onScanResult(1, advertisement(device, -70, 0x55, 0x05));
        // The strongest advertisement is the -40 one. Its buds byte 0x98 gives right 9 and left 8,
        // and its case byte 0x0A gives 10; times ten these are 80, 90 and 100. The weaker 0x55 and
        // 0x11 readings are not used.
        callback.onScanResult(1, advertisement(device, -40, 0x98, 0x0A));
        callback.onScanResult(1, advertisement(device, -90, 0x11, 0x01));
        // the scan ends (after 8 s in the app)
        ((BatteryScanCallback) callback).setScanning(false);

        awaitFinished(job);
        assertArrayEquals(new int[]{80, 90, 100}, storedLevels(device));
    }

    private static ScanResult advertisement(BluetoothDevice device, int rssi, int buds, int caseLevel) {
        // Array index 10 is manufacturer byte 6 and index 11 is byte 7, the only ones that vary.
        // The first byte counts the 12 bytes that follow it.
        byte[] data = {12, (byte) 0xFF, 0x4C, 0x00, 0x07, 0x19, 0x01, 0x0E, 0x20, 0x20, (byte) buds, (byte) caseLevel, 0x00};
        return new ScanResult(device, ScanRecord.parseFromBytes(data), rssi, 0);
    }
}
