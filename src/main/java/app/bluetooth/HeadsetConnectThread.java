/*
 * Ties SocketConnectThread to DeviceRepository: a timed-out connect asks for the headset profile
 * proxy, whose HeadsetProxyListener restarts the connect, and a connected socket is stored and
 * handed to connectHeadset.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import tk.zalrivan.bluebatt.views.BatteryView;

class HeadsetConnectThread extends SocketConnectThread {
    final DeviceRepository repository;
    /**
     * Keys the stored socket and is the device the proxy listener disconnects and reconnects.
     */
    final BluetoothDevice device;

    HeadsetConnectThread(DeviceRepository repository, Context context, BatteryDevice d, BatteryView v, BluetoothDevice device) {
        super(context, d, v);
        this.repository = repository;
        this.device = device;
    }

    /**
     * Called from the watchdog thread after it has closed the socket; the proxy arrives later in
     * HeadsetProxyListener.onServiceConnected.
     */
    @Override
    public synchronized void onRetry() {
        Log.i(repository.tag, "Connection timed out");
        repository.bluetoothAdapter.getProfileProxy(repository.context, new HeadsetProxyListener(this), BluetoothProfile.HEADSET);
    }

    @Override
    public void onConnected() {
        BluetoothSocket socket = getSocket();
        // Stored under this thread's device, even if connect() ran again for another device.
        repository.saveSocket(device, socket);
        repository.connectHeadset(socket);
    }
}
