/*
 * Builds a multi-choice dialog of the bonded devices, pre-checked from the stored ignored list,
 * and writes the list back on OK. The checked array is shared by the item listener and the OK
 * handler, so taps change only the array until OK, and Cancel saves nothing.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.battery.DeviceStorage;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.utils.ThemeManager;

/**
 * Lists the paired devices with a check box each; OK saves the checked ones as the ignored list.
 */
public class IgnoreDevicesDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final DeviceStorage storage = new DeviceStorage(context);
        final ArrayList<String> ignored = storage.readIgnoredDevices();
        final ArrayList<BluetoothDevice> devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        String[] names = new String[devices.size()];
        final boolean[] checked = new boolean[devices.size()];
        for (int i = 0; i < devices.size(); i++) {
            String name = devices.get(i).getName();
            // names and checked share their index with devices, which the OK handler relies on.
            names[i] = name != null ? name : context.getString(R.string.unnamed);
            checked[i] = ignored.contains(devices.get(i).getAddress());
        }
        return new AlertDialog.Builder(context, new ThemeManager(context).getAlertDialogStyle())
                .setTitle(R.string.settings_ignore_devices)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    for (int i = 0; i < devices.size(); i++) {
                        String address = devices.get(i).getAddress();
                        // Each bonded address is removed and then added again if checked, so no
                        // duplicates appear. Addresses of devices that are no longer bonded stay
                        // in the list untouched.
                        ignored.remove(address);
                        if (checked[i]) ignored.add(address);
                    }
                    storage.writeIgnoredDevices(ignored);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
