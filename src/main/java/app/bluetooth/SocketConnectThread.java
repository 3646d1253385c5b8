/*
 * Opens one RFCOMM client socket to a device and blocks until it connects, with a one second
 * watchdog that drives retries. The constructor picks the service UUID from the device type and
 * the app-wide retry count. run cancels discovery, starts the watchdog, then calls connect. The
 * watchdog and the connecting thread share the connected flag and the socket: the watchdog closes
 * the socket to abort a pending connect and calls onRetry, while a successful connect calls
 * onConnected. HeadsetConnectThread overrides both hooks.
 */
package app.bluetooth;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.UUID;

import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.views.BatteryView;

public class SocketConnectThread extends Thread {
    public static final UUID handsfreeUuid = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB");
    private static final UUID headsetUuid = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB");
    private final String tag = getClass().getName();
    private Context context;
    /**
     * Set by the connecting thread and read by the watchdog thread, hence volatile.
     */
    private volatile boolean connected = false;
    private BlueBatt app;
    private BatteryDevice device;
    private BatteryView deviceView;
    private final BluetoothDevice bluetoothDevice;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null when the type is neither 6 nor 2, or when socket creation failed.
     */
    private volatile BluetoothSocket socket;

    public BluetoothSocket getSocket() {
        return socket;
    }

    public SocketConnectThread(Context context, BatteryDevice d, @Nullable BatteryView v) {
        super();
        this.context = context;
        try {
            app = (BlueBatt) ((Service) context).getApplication();
        } catch (ClassCastException e) {
            app = (BlueBatt) ((Activity) context).getApplication();
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.device = d;
        this.deviceView = v;

        BluetoothSocket tmp = null;
        bluetoothDevice = d.getBluetoothDevice();

        try {
            // Type 6 always uses the first UUID. For type 2, retry counts 0, 1 and 2 use it and
            // counts 3 and 4 use the second, so later retries switch service. Other types leave
            // the socket null.
            switch (d.getType()) {
                case 6:
                    tmp = bluetoothDevice.createRfcommSocketToServiceRecord(handsfreeUuid);
                    break;
                case 2:
                    UUID uuid = app.getRetryCount() <= 2 ? handsfreeUuid : headsetUuid;
                    tmp = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            }
        } catch (IOException e) {
            Log.e(tag, "Socket's create() method failed", e);
        }
        socket = tmp;
    }

    public void onRetry() {
        throw null;
    }

    public void onConnected() {
        throw null;
    }

    public void run() {
        // A discovery in progress slows a connect, so it is cancelled first.
        bluetoothAdapter.cancelDiscovery();

        try {
            // Connect to the remote device through the socket. This call blocks
            // until it succeeds or throws an exception.
            Log.i(tag, "About to call socket's connect() method");

            // Fires 1 second after connecting starts. With the count checked before the increment,
            // state 2 allows counts 0 to 4 (five retries) and other states 0 to 3. A retry first
            // closes this socket, which ends its pending connect. When the limit is reached or the
            // connection succeeded, it clears the indicator.
            Thread timer = new Thread() {
                public synchronized void run() {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    int retryLimit = device.getType() == 2 ? 4 : 3;
                    if (!connected && app.getRetryCount() <= retryLimit) {
                        // The count is raised before onRetry, so the next thread's constructor
                        // already sees the new value when picking its UUID.
                        app.setRetryCount(app.getRetryCount() + 1);
                        try {
                            if (socket != null) socket.close();
                        } catch (IOException closeException) {
                            Log.e(tag, "Could not close the client socket", closeException);
                        }
                        onRetry();

                    } else {
                        // Reached when the limit is exceeded or the connect already succeeded;
                        // either way the indicator stops and touch unlocks.
                        app.setTouchLocked(false);
                        if (deviceView != null) {
                            deviceView.getUnpairRefreshDeviceThread().setRefreshing(false);
                        }
                    }
                }
            };
            timer.start();
            // Blocks until the connect succeeds, fails, or the watchdog closes the socket.
            socket.connect();

            connected = true;
            Log.i(tag, "Socket's connect() method has returned");
        } catch (NullPointerException e) {
            Log.e(tag, "The socket was not successfully created", e);
            return;
        } catch (IOException connectException) {
            // Unable to connect; close the socket and return.
            try {
                socket.close();
            } catch (IOException closeException) {
                Log.e(tag, "Could not close the client socket", closeException);
            }
            return;
        }

        // The connection attempt succeeded.
        onConnected();
    }

}
