/*
 * Shows a titled message with a single OK button that only closes the dialog. The dialog is styled
 * by ThemeManager's alert dialog theme and saves or changes nothing.
 */
package dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import tk.zalrivan.bluebatt.R
import tk.zalrivan.bluebatt.utils.ThemeManager

/**
 * Shown when a subscriber buys the lifetime plan: the running subscription does not end by itself
 * and must be cancelled in the store.
 */
class ChangePlanDialog : DialogFragment() {

    /**
     * requireContext() throws if the fragment is not attached, so the dialog can only be built
     * once it is.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext(), ThemeManager(requireContext()).getAlertDialogStyle())
            .setTitle(R.string.change_plan)
            .setMessage(R.string.change_plan_cancel_subscription)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
