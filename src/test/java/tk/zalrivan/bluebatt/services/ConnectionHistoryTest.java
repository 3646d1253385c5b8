/*
 * Drives ConnectedDevicesEventsBR directly with ACL and adapter-state intents. It checks two
 * records the app keeps: the connected-device list in DeviceStorage and the rows of the connection
 * table in BatteryDatabase. The receiver's database work goes through JobIntentService, which the
 * JobWork shadow captures and which receive runs synchronously after every intent. JobWork.reset
 * runs before each test so that work reaches the capture.
 */
package tk.zalrivan.bluebatt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import app.battery.BatteryDatabase;
import app.battery.DeviceStorage;
import tk.zalrivan.bluebatt.services.local_db.JobWork;

/**
 * Installs JobWork for the platform scheduler implementation, so enqueued work is kept for
 * runQueued.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobWork.class)
public class ConnectionHistoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        JobWork.reset();
    }

    private void receive(String action, BluetoothDevice device) throws Exception {
        Intent intent = new Intent(action);
        // A device makes this an ACL event; with no device the intent carries STATE_OFF, the only
        // adapter state these tests send.
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        } else {
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        }
        // Calls onReceive on a new receiver instead of broadcasting, so no looper idle is needed.
        // The queued work then runs before any assertion reads the database.
        new ConnectedDevicesEventsBR().onReceive(context, intent);
        JobWork.runQueued();
    }

    /** The connection rows as "device open|closed;", by device. */
    private String connections() {
        SQLiteDatabase db = new BatteryDatabase(context).getReadableDatabase();
        // The second column is 1 for a row with an end instant and 0 for one without. Ordering by
        // device keeps the string stable, for example "A closed;B closed;".
        Cursor rows = db.rawQuery("SELECT device, endInstant IS NOT NULL FROM connection ORDER BY device", null);
        StringBuilder result = new StringBuilder();
        while (rows.moveToNext()) {
            result.append(rows.getString(0)).append(rows.getInt(1) == 1 ? " closed;" : " open;");
        }
        rows.close();
        db.close();
        return result.toString();
    }

    @Test
    public void aclConnectThenDisconnectLeavesOneClosedConnection() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        receive(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        assertEquals(Collections.singletonList("00:11:22:33:44:55"), new DeviceStorage(context).readConnectedDevices());
        // One open row: the connect inserted a connection with no end yet.
        assertEquals("00:11:22:33:44:55 open;", connections());

        receive(BluetoothDevice.ACTION_ACL_DISCONNECTED, device);
        // Still one row: the disconnect closed the existing connection instead of adding a second.
        assertEquals("00:11:22:33:44:55 closed;", connections());
        assertTrue(new DeviceStorage(context).readConnectedDevices().isEmpty());
    }

    @Test
    public void adapterOffClosesEveryOpenConnection() throws Exception {
        receive(BluetoothDevice.ACTION_ACL_CONNECTED, ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        receive(BluetoothDevice.ACTION_ACL_CONNECTED, ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB"));
        assertEquals(2, new DeviceStorage(context).readConnectedDevices().size());

        // A single STATE_OFF event must close both open rows and empty the connected list.
        receive(BluetoothAdapter.ACTION_STATE_CHANGED, null);
        assertEquals("00:11:22:33:44:55 closed;66:77:88:99:AA:BB closed;", connections());
        assertTrue(new DeviceStorage(context).readConnectedDevices().isEmpty());
    }
}
