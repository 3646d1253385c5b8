/*
 * Shows a confirmation dialog titled with the device name and, on OK, unpairs the device and then
 * updates the screen. The context, device and optional list and row are held from the constructor,
 * not from fragment arguments. The UI changes only after a successful unbond.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.bluetooth.BatteryDevice;

import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.utils.ThemeManager;

/**
 * Asks before unpairing a device. From a row (listAndRow: the list, then the row) the row is
 * removed; from the device screen (no listAndRow) that screen is closed.
 */
public class DeleteDeviceDialog extends DialogFragment {

    private Context context;
    private BatteryDevice device;
    private ArrayList<View> listAndRow;

    public DeleteDeviceDialog(Context context, BatteryDevice device, ArrayList<View> listAndRow) {
        this.context = context;
        this.device = device;
        this.listAndRow = listAndRow;
    }

    public DeleteDeviceDialog(Context context, BatteryDevice device) {
        this(context, device, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A device with no name is titled with the unnamed string.
        String name = device.getName() != null ? device.getName() : context.getString(R.string.unnamed);
        return new AlertDialog.Builder(context, new ThemeManager(context).getAlertDialogStyle())
                .setIcon(R.drawable.ic_delete)
                .setTitle(name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> deleteDevice())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void deleteDevice() {
        BluetoothDevice bluetoothDevice = device.getBluetoothDevice();
        boolean unpaired = false;
        try {
            // removeBond is hidden from the SDK, so it is reached through reflection
            unpaired = (Boolean) bluetoothDevice.getClass().getMethod("removeBond").invoke(bluetoothDevice);
        } catch (Exception e) {
            Log.e("DeleteDeviceDialog", "Unpairing failed", e);
        }
        // Nothing on screen changes when unpairing did not succeed.
        if (!unpaired) {
            return;
        }
        // Only views change here; when no row is given, the context must be an Activity.
        if (listAndRow != null) {
            ((ViewGroup) listAndRow.get(0)).removeView(listAndRow.get(1));
        } else {
            ((Activity) context).finish();
        }
    }
}
