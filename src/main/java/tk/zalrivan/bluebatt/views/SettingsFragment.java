/*
 * Builds the settings screen from a preference XML and binds each switch to a boolean in the
 * default SharedPreferences, stored under the switch's string-resource key. Each switch is checked
 * from the stored value when the screen opens. Its click listener writes the new value back, and
 * some listeners also act on widgets, notifications or dependent switches. Two plain entries open
 * dialogs, for ignored devices and for the refresh interval. A billing check then runs. If it
 * reports no premium purchase, premium is revoked, the premium switches are cleared, and their
 * listeners are replaced by ones that open PremiumActivity.
 */
package tk.zalrivan.bluebatt.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.android.billingclient.api.Purchase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.activities.PremiumActivity;
import tk.zalrivan.bluebatt.services.ConnectedDevicesEventsBR;
import tk.zalrivan.bluebatt.utils.StandardWidgetProvider;
import tk.zalrivan.bluebatt.utils.ThemeManager;

import app.battery.AnalyticsLogger;
import billing.PurchaseUtils;
import billing.BillingHandler;
import dialog.IgnoreDevicesDialog;
import dialog.RefreshIntervalDialog;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Set through setContext before creation, or taken from the hosting activity in
     * onCreatePreferences.
     */
    Context context;
    SharedPreferences preferences;
    Preference ignoreDevicesPref;
    Preference premiumPref;
    SwitchPreferenceCompat popupWidgetPref;
    SwitchPreferenceCompat darkThemePref;
    SwitchPreferenceCompat standardWidgetPref;
    SwitchPreferenceCompat noAdsPref;
    SwitchPreferenceCompat notificationBarPref;
    SwitchPreferenceCompat voicePromptsPref;
    Preference autoRefreshPref;
    FirebaseRemoteConfig remoteConfig;
    /**
     * Supplies the theme-dependent icon resource for each preference.
     */
    ThemeManager iconProvider;

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The method is synchronized because the wait loop below needs to hold this fragment's
     * monitor. Without it, wait throws IllegalMonitorStateException.
     */
    @Override
    synchronized public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_hierarchy, rootKey);

        // get remote config
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // A fragment restored by the system (the dark theme recreates this screen) gets no setContext call.
        if (this.context == null) this.context = getActivity();
        // Waits in 1 ms steps until context is non-null. Each wait releases the monitor while it
        // sleeps. Everything below dereferences context, so this loop must come before any of it.
        while (this.context == null) {
            try {
                wait(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // This is the same preferences file that every listener below writes to, so the values
        // read at startup match the values saved on click.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        iconProvider = new ThemeManager(context);

        // set the Popup Widget Preference behavior
        popupWidgetPref = findPreference(getString(R.string.pref_popup_widget));
        popupWidgetPref.setIcon(iconProvider.getIconResource(ThemeManager.WidgetIcon.FLIP_TO_FRONT));
        // Preference runs the switch's own toggle before calling this listener, so isChecked
        // already holds the new state here.
        popupWidgetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // save the Status of "switch popup widget" in the Shared Preferences
                SharedPreferences.Editor editor = preferences.edit();
                if (popupWidgetPref.isChecked()) {
                    editor.putBoolean(getString(R.string.pref_popup_widget), true);
                } else {
                    editor.putBoolean(getString(R.string.pref_popup_widget), false);
                }
                // commit writes synchronously on this thread, so the value is stored before the
                // listener returns.
                editor.commit();
                return true;
            }
        });
        // switch checkbox on the Popup Widget Preference according to the Shared Preferences
        boolean popupWidgetChecked = preferences.getBoolean(context.getString(R.string.pref_popup_widget), false);
        // A missing key reads as false, so on first launch the switch starts off.
        popupWidgetPref.setChecked(popupWidgetChecked);

        // set the Dark Theme Preference behavior
        darkThemePref = findPreference(getString(R.string.pref_dark_theme));
        darkThemePref.setIcon(iconProvider.getIconResource(ThemeManager.WidgetIcon.MOON));
        darkThemePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // save the Status of "switch dark theme" in the Shared Preferences
                SharedPreferences.Editor editor = preferences.edit();
                if (darkThemePref.isChecked()) {
                    editor.putBoolean(getString(R.string.pref_dark_theme), true);
                } else {
                    editor.putBoolean(getString(R.string.pref_dark_theme), false);
                }
                editor.commit();
                // This runs after commit, so anything refreshWidgets reads from these preferences
                // already sees the new theme value.
                iconProvider.refreshWidgets();
                return true;
            }
        });
        // switch checkbox on the Dark Theme Preference according to the Shared Preferences
        boolean darkThemeChecked = preferences.getBoolean(context.getString(R.string.pref_dark_theme), false);
        darkThemePref.setChecked(darkThemeChecked);

        // set the Ignore Devices Preference behavior
        ignoreDevicesPref = findPreference(getString(R.string.pref_ignore_devices));
        ignoreDevicesPref.setIcon(iconProvider.getIconResource(ThemeManager.WidgetIcon.NOT_VISIBLE));
        ignoreDevicesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                IgnoreDevicesDialog dialog = new IgnoreDevicesDialog();
                // getActivity is non-null here because a click can only arrive while the fragment
                // is attached.
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                return true;
            }
        });

        // set the premium preference
        premiumPref = findPreference(getString(R.string.pref_premium));
        // When billing is unavailable, the premium entry is both disabled and hidden. It has no
        // click listener in this class.
        if (!PurchaseUtils.isBillingAvailable(context)) {
            premiumPref.setEnabled(false);
            premiumPref.setVisible(false);
        }

        // set the no ads Preference
        noAdsPref = findPreference(getString(R.string.pref_no_ads));
        noAdsPref.setIcon(iconProvider.getIconResource(ThemeManager.WidgetIcon.NO_ADS));
        noAdsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // save the Status of "switch no ads" in the Shared Preferences
                SharedPreferences.Editor editor = preferences.edit();
                if (noAdsPref.isChecked()) {
                    editor.putBoolean(getString(R.string.pref_no_ads), true);
                    // The toast appears only when ads are switched off, not when they are turned
                    // back on.
                    Toast.makeText(context, getString(R.string.you_will_see_the_changes_once_you_restart), Toast.LENGTH_LONG).show();
                } else {
                    editor.putBoolean(getString(R.string.pref_no_ads), false);
                }
                editor.commit();
                return true;
            }
        });
        boolean noAds = preferences.getBoolean(getString(R.string.pref_no_ads), false);
        noAdsPref.setChecked(noAds);

        // set the notification bar icon Preference
        notificationBarPref = findPreference(getString(R.string.pref_notification_bar_icon));
        notificationBarPref.setIcon(iconProvider.getIconResource(ThemeManager.WidgetIcon.NOTIFICATION));
        notificationBarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // save the Status of "switch notification bar icon" in the Shared Preferences
                SharedPreferences.Editor editor = preferences.edit();
                if (notificationBarPref.isChecked()) {
                    editor.putBoolean(getString(R.string.pref_notification_bar_icon), true);
                    Toast.makeText(context, getString(R.string.the_notification_will_appear), Toast.LENGTH_LONG).show();
                    // voicePromptsPref is assigned further down this method. This listener can
                    // only run after onCreatePreferences returns, so the field is set by then.
                    voicePromptsPref.setEnabled(true);
                } else {
                    editor.putBoolean(getString(R.string.pref_notification_bar_icon), false);
                    // Turning the icon off cancels the notification and jobs. It also unchecks and
                    // disables voice prompts, because those depend on the notification.
                    ConnectedDevicesEventsBR.cancelNotificationAndJobs(context);
                    voicePromptsPref.setChecked(false);
                    voicePromptsPref.setEnabled(false);
                }
                editor.commit();
                return true;
            }
        });
        // The notification switch shows the stored state. By default it is off.
        boolean notificationBar = preferences.getBoolean(context.getString(R.string.pref_notification_bar_icon), false);
        notificationBarPref.setChecked(notificationBar);

        // set the voice prompts Preference
        voicePromptsPref = findPreference(getString(R.string.pref_voice_prompts));
        voicePromptsPref.setIcon(iconProvider.getIconResource(ThemeManager.WidgetIcon.VOICE_PROMPTS));
        voicePromptsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // save the Status of "switch voice prompts" in the Shared Preferences
                SharedPreferences.Editor editor = preferences.edit();
                if (voicePromptsPref.isChecked()) {
                    editor.putBoolean(getString(R.string.pref_voice_prompts), true);
                } else {
                    editor.putBoolean(getString(R.string.pref_voice_prompts), false);
                }
                editor.commit();
                return true;
            }
        });
        boolean voicePrompts = preferences.getBoolean(context.getString(R.string.pref_voice_prompts), false);
        voicePromptsPref.setChecked(voicePrompts);
        // The variable is reused to hold the notification-bar value. Voice prompts are enabled
        // only while that value is true, which mirrors the rule the notification listener applies
        // on click.
        voicePrompts = preferences.getBoolean(context.getString(R.string.pref_notification_bar_icon), false);
        voicePromptsPref.setEnabled(voicePrompts);

        // set the standard widget Preference behavior
        standardWidgetPref = findPreference(getString(R.string.pref_standard_widget));
        standardWidgetPref.setIcon(iconProvider.getIconResource(ThemeManager.WidgetIcon.WIDGETS));
        standardWidgetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // save the Status of "switch standard widget" in the Shared Preferences
                SharedPreferences.Editor editor = preferences.edit();
                if (standardWidgetPref.isChecked()) {
                    editor.putBoolean(getString(R.string.pref_standard_widget), true);
                } else {
                    editor.putBoolean(getString(R.string.pref_standard_widget), false);
                }
                editor.commit();
                // schedule widget executions
                StandardWidgetProvider.scheduleUpdate(context, 100);
                return true;
            }
        });
        // switch checkbox on the Standard Widget Preference according to the Shared Preferences
        boolean standardWidgetChecked = preferences.getBoolean(getString(R.string.pref_standard_widget), false);
        standardWidgetPref.setChecked(standardWidgetChecked);

        // set the auto refresh Preference behavior
        autoRefreshPref = findPreference(getString(R.string.pref_auto_refresh_interval));
        autoRefreshPref.setIcon(iconProvider.getIconResource(ThemeManager.WidgetIcon.CLOCK));
        autoRefreshPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Like the ignore-devices entry, this only opens a dialog. The value is kept by
                // the dialog, not by this fragment.
                RefreshIntervalDialog dialog = new RefreshIntervalDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                return true;
            }
        });

        // without a premium purchase the premium switches are reset and redirect to the premium screen
        BillingHandler billingHandler = new BillingHandler(context) {
            // This flag stays false unless at least one reported purchase is premium. Once it is
            // true, later purchases cannot reset it.
            boolean purchased = false;

            @Override
            public void onPurchase(Purchase purchase) {
                // Every reported purchase is tested, so one premium purchase among several is
                // enough.
                if (PurchaseUtils.isPremiumPurchase(purchase))
                    purchased = true;
            }

            @Override
            public void onFinished() {
                if (!purchased) {
                    // Only the four premium switches are cleared. Popup widget and dark theme keep
                    // their values, and auto refresh is not a switch.
                    PurchaseUtils.revokePremium(SettingsFragment.this.context);
                    noAdsPref.setChecked(false);
                    notificationBarPref.setChecked(false);
                    voicePromptsPref.setChecked(false);
                    standardWidgetPref.setChecked(false);
                    // setOnPreferenceClickListener replaces the single listener on each
                    // preference. After this call, the saving logic installed above no longer runs
                    // for these five entries.
                    setupPreferenceClicks();
                }
            }
        };
        // The callbacks above run only after connect starts the billing check. Until then, the
        // free listeners stay in effect.
        billingHandler.connect();
    }

    private void setupPreferenceClicks() {
        // The intent and the logger are shared by all five replacement listeners.
        final Intent intent = new Intent(context, PremiumActivity.class);
        final AnalyticsLogger analyticsLogger = new AnalyticsLogger(context);
        noAdsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The switch has already toggled on before this listener runs. Unchecking it
                // returns it to off, and then the premium screen opens.
                noAdsPref.setChecked(false);
                startActivity(intent);
                analyticsLogger.logForwardedToPremium();
                return true;
            }
        });
        notificationBarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This works like the no-ads case. The switch is forced off before PremiumActivity
                // starts, and the forward is logged.
                notificationBarPref.setChecked(false);
                startActivity(intent);
                analyticsLogger.logForwardedToPremium();
                return true;
            }
        });
        voicePromptsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Voice prompts get the same treatment, so the switch stays off however often it
                // is tapped.
                voicePromptsPref.setChecked(false);
                startActivity(intent);
                analyticsLogger.logForwardedToPremium();
                return true;
            }
        });
        standardWidgetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The standard widget switch is forced off here, so no widget update is scheduled
                // from this screen.
                standardWidgetPref.setChecked(false);
                startActivity(intent);
                analyticsLogger.logForwardedToPremium();
                return true;
            }
        });
        // Auto refresh has no switch to clear, so its listener only opens the premium screen and
        // logs the forward.
        autoRefreshPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(intent);
                analyticsLogger.logForwardedToPremium();
                return true;
            }
        });
    }

    /**
     * This only delegates to the preference fragment's own view creation and returns that view
     * unchanged.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

}
