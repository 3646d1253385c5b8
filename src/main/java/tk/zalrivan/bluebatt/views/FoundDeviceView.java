package tk.zalrivan.bluebatt.views;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.lang.reflect.Method;

import app.bluetooth.BatteryDevice;
import app.bluetooth.DeviceRepository;

import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.activities.MainActivity;

public class FoundDeviceView extends BatteryView {

    private DeviceRepository repository;
    private BluetoothAdapter bluetoothAdapter;

    public FoundDeviceView(Context context, final BatteryDevice device, DeviceRepository repository) {
        super(context, device);
        this.repository = repository;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Toast.makeText(context, context.getString(R.string.pairing),Toast.LENGTH_SHORT).show();
                pairDevice(device.getBluetoothDevice());
            }
        });

    }

    /**
     * Starts bonding and polls on a background thread until the device is bonded, then refreshes
     * the list; a request that fails, is rejected or cancelled reports pairing failed instead.
     * Context must be a MainActivity.
     */
    private void pairDevice(final BluetoothDevice device) {
        try {
            Log.d("FoundDeviceView", "Start Pairing...");
            // createBond is invoked through reflection; false means bonding did not start
            Method method = device.getClass().getMethod("createBond");
            final boolean started = (Boolean) method.invoke(device);

            // The loop exits once the bonded set contains the device, or once the bond state is
            // back at BOND_NONE: the user rejected or cancelled the request.
            Thread thread = new Thread() {
                // run() is synchronized so that wait(1000) holds this thread's monitor, which
                // wait() requires.
                @Override
                public synchronized void run() {
                    boolean bonding = started;
                    // wait until the device appears among the bonded devices
                    while(bonding && !bluetoothAdapter.getBondedDevices().contains(device)) {
                        try {
                            wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        bonding = device.getBondState() != BluetoothDevice.BOND_NONE;
                    }

                    if (!bluetoothAdapter.getBondedDevices().contains(device)) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,
                                        device.getName() + context.getString(R.string.pairing_failed), Toast.LENGTH_SHORT).show();
                                repository.restartDiscovery();
                            }
                        });
                        return;
                    }

                    ((MainActivity)context).showFoundDevices();
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,
                                    device.getName() + context.getString(R.string.successfully_paired), Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            };
            thread.start();

            // This is logged right after the polling thread starts, not when bonding completes.
            Log.d("FoundDeviceView", "Pairing finished.");
        } catch (Exception e) {
            // Any failure in looking up or invoking createBond ends here. The toast is posted to
            // the UI thread and the repository is told pairing failed. The exception's message
            // may be null (an InvocationTargetException has none), so its string is logged.
            Log.e("FoundDeviceView", e.toString());
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context,
                            device.getName() + context.getString(R.string.pairing_failed), Toast.LENGTH_SHORT).show();
                }
            });
            repository.restartDiscovery();
        }
    }

    /**
     * Only the background and the name are drawn; a found device has no battery level to show.
     */
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        drawDeviceName(canvas);
    }

}
