/*
 * Receives the headset profile proxy requested by HeadsetConnectThread.onRetry and keeps it on the
 * repository for connectHeadset. It then disconnects the thread's device from the profile by
 * reflection and starts a fresh socket attempt through connectDevice, which the retry count
 * bounds.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import java.lang.reflect.InvocationTargetException;

class HeadsetProxyListener implements BluetoothProfile.ServiceListener {
    final HeadsetConnectThread connectThread;

    HeadsetProxyListener(HeadsetConnectThread connectThread) {
        this.connectThread = connectThread;
    }

    @Override
    public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
        // Stored so connectHeadset can later call connect on the same proxy; the proxy of an
        // earlier retry is closed first.
        if (connectThread.repository.headset != null && connectThread.repository.headset != bluetoothProfile) {
            connectThread.repository.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, connectThread.repository.headset);
        }
        connectThread.repository.headset = (BluetoothHeadset) bluetoothProfile;
        Class klass = bluetoothProfile.getClass();
        try {
            // disconnect is looked up by reflection. If it is missing or fails, a trace is printed
            // and the reconnect below still runs.
            klass.getDeclaredMethod("disconnect", BluetoothDevice.class)
                    .invoke(bluetoothProfile, connectThread.device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        connectThread.repository.connectDevice(connectThread.device);
    }

    /**
     * Nothing is done when the proxy goes away; the stored headset reference is kept.
     */
    @Override
    public void onServiceDisconnected(int i) {

    }
}
