/*
 * Builds a single-choice dialog of fixed refresh intervals with the stored interval preselected. A
 * tap writes the chosen minutes to the default shared preferences under the auto refresh key and
 * closes the dialog. Cancel leaves the stored value as it was.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.utils.ThemeManager;

/**
 * Offers the auto refresh intervals in minutes and saves the chosen one.
 */
public class RefreshIntervalDialog extends DialogFragment {

    // Periodic jobs run at most every 15 minutes.
    private static final int[] MINUTES = {15, 30, 60, 120};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An interval that was never stored reads as 15, which checks the first option.
        int current = preferences.getInt(context.getString(R.string.pref_auto_refresh_interval), 15);
        String[] labels = new String[MINUTES.length];
        // Stays -1 when the stored value is not one of MINUTES, say 45, and then no item starts
        // checked.
        int checked = -1;
        for (int i = 0; i < MINUTES.length; i++) {
            labels[i] = context.getString(R.string.interval_minutes, MINUTES[i]);
            if (MINUTES[i] == current) checked = i;
        }
        return new AlertDialog.Builder(context, new ThemeManager(context).getAlertDialogStyle())
                .setTitle(R.string.settings_auto_refresh_interval)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(context.getString(R.string.pref_auto_refresh_interval), MINUTES[which]);
                    // commit() writes synchronously, so the value is saved before the dialog is
                    // dismissed.
                    editor.commit();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
