/*
 * Reacts to Bluetooth broadcasts by updating the app's on-screen device views. The factories
 * construct a receiver, give it a DeviceRepository and register it on the given activity for six
 * actions. onReceive handles adapter on/off by calling the repository, and handles discovery by
 * managing deviceContainer: a spinner on start, a FoundDeviceView per new device, and a "no
 * devices" message if discovery ends with only the spinner. ACL connect and disconnect are
 * forwarded to ConnectedDevicesEventsBR and then reflected in whichever screen the app reports as
 * visible.
 */
package app.bluetooth2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.battery.DensityUtils;
import app.battery.ScreenUtils;
import app.bluetooth.BatteryDevice;
import app.bluetooth.DeviceRepository;
import app.swipe.LoadingAnimator;

import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.services.ConnectedDevicesEventsBR;
import tk.zalrivan.bluebatt.utils.ThemeManager;
import tk.zalrivan.bluebatt.views.BatteryView;
import tk.zalrivan.bluebatt.views.FoundDeviceView;

public class BluetoothEventReceiver extends BroadcastReceiver {

    private BlueBatt app;
    private Activity activity;
    private BluetoothAdapter adapter;
    private DeviceRepository repository;
    /**
     * Set only by createWithList; with create it stays null, so every discovery branch in
     * onReceive does nothing.
     */
    private LinearLayout deviceContainer;

    ThemeManager themeManager;

    /**
     * Private so instances come only from create or createWithList, which also set repository and
     * register the filters.
     */
    private BluetoothEventReceiver(Activity context) {
        this.app = (BlueBatt) context.getApplication();
        this.activity = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.themeManager = new ThemeManager(context);
    }

    /**
     * Only the app's current device is updated, and only if a status view exists; the status view
     * is shown when connected and set to GONE otherwise.
     */
    private void setDeviceConnected(BluetoothDevice d, boolean connected) {
        TextView status = app.getStatusView();
        BatteryDevice bd = app.getDevice();
        if (status != null && bd.getAddress().equals(d.getAddress())) {
            bd.setConnected(connected);
            status.setVisibility((connected) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Scans the paired-device layout for the first row whose BatteryView has the same address,
     * marks it and redraws it with invalidate; rows without a Bluetooth device are skipped.
     */
    private void updateDeviceInList(BluetoothDevice d, boolean connected) {
        LinearLayout pairedList = app.getPairedDevicesLayout();
        if (pairedList != null) {
            for (int i = 0; i < pairedList.getChildCount(); i++) {
                // The exact-class check skips non-row children and also any LinearLayout subclass;
                // each row is assumed to hold its BatteryView at child index 1.
                if (pairedList.getChildAt(i).getClass().equals(LinearLayout.class)) {
                    LinearLayout row = (LinearLayout) pairedList.getChildAt(i);
                    BatteryView bv = (BatteryView) row.getChildAt(1);
                    BluetoothDevice btd = bv.getDevice().getBluetoothDevice();
                    if (btd != null && btd.getAddress().equals(d.getAddress())) {
                        bv.getDevice().setConnected(connected);
                        bv.invalidate();
                        return;
                    }
                }
            }
        }
    }

    public static BluetoothEventReceiver create(final Activity context) {
        BluetoothEventReceiver receiver = new BluetoothEventReceiver(context);
        receiver.repository = new DeviceRepository(context);
        registerFilters(context, receiver);
        return receiver;
    }

    public static BluetoothEventReceiver createWithList(final Activity context, ArrayList<View> viewWidgets) {
        BluetoothEventReceiver receiver = new BluetoothEventReceiver(context);
        // The container is taken from index 8 of the widget list, so the list needs at least nine
        // entries and that entry must be a LinearLayout, or this throws.
        receiver.deviceContainer = (LinearLayout) viewWidgets.get(8);
        receiver.repository = new DeviceRepository(context, viewWidgets);
        registerFilters(context, receiver);
        return receiver;
    }

    private static void registerFilters(final Activity context, BluetoothEventReceiver receiver) {
        IntentFilter filters = new IntentFilter();
        filters.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filters.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filters.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filters.addAction(BluetoothDevice.ACTION_FOUND);
        filters.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filters.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The receiver is registered on the activity passed in, not on the application context.
        context.registerReceiver(receiver, filters);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The actions are tested by independent ifs, but they are distinct strings, so at most one
        // branch runs per intent.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // BluetoothAdapter.ERROR matches no STATE_ constant, so a missing extra falls through
            // to default and is ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    // Off is handled while either screen is visible, but on is handled only while
                    // the main screen is visible.
                    if (this.app.isMainScreenVisible() || this.app.isDeviceScreenVisible()) {
                        this.repository.onBluetoothOff();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (this.app.isMainScreenVisible()) {
                        this.repository.onBluetoothOn();
                    }
                    break;
                default:
                    break;
            }
        }

        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED) && app.isMainScreenVisible()) {
            if (deviceContainer != null) {
                ImageView spinner = new ImageView(context);
                spinner.setImageDrawable(context.getDrawable(themeManager.getIconResource(ThemeManager.WidgetIcon.LOADING)));

                // The spinner is added only to an empty container, so a second discovery start
                // does not stack spinners.
                if (deviceContainer.getChildCount() == 0) {
                    deviceContainer.addView(spinner);
                    new LoadingAnimator(context, spinner).start();
                }
            }
        }

        if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) && app.isMainScreenVisible()) {
            // The message replaces the spinner only when it is still the sole child, which means
            // no device was accepted during this discovery. Its height is a third of the screen
            // height, so a 1920 px screen gives 640 px.
            if (deviceContainer != null && deviceContainer.getChildCount() == 1 && deviceContainer.getChildAt(0).getClass().equals(ImageView.class)) {
                deviceContainer.removeAllViews();

                TextView tv = new TextView(context);
                tv.setHeight(ScreenUtils.getScreenHeight(context) / 3);
                tv.setPadding(8, 0, 8, 0);
                tv.setGravity(Gravity.CENTER);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tv.setTextSize(15);
                tv.setTextColor(themeManager.getTextPrimaryColor());
                tv.setText(context.getString(R.string.no_bt_devices_found));

                deviceContainer.addView(tv);
            }
        }

        if (action.equals(BluetoothDevice.ACTION_FOUND) && app.isMainScreenVisible()) {
            if (deviceContainer != null) {
                boolean alreadyFound = false;

                BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                for (int i = 0; i < deviceContainer.getChildCount(); i++) {
                    // Duplicates are detected by address among FoundDeviceView children, so
                    // repeated ACTION_FOUND broadcasts for one device add a single row.
                    if (deviceContainer.getChildAt(i).getClass() == FoundDeviceView.class && ((FoundDeviceView)deviceContainer.getChildAt(i)).getDevice().getBluetoothDevice().getAddress().equals(btd.getAddress())) {
                        alreadyFound = true;
                        break;
                    }
                }

                // Devices of unknown type or with no name are ignored. The first accepted device
                // clears the spinner, so the spinner never sits among results.
                if (!alreadyFound && btd.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN && btd.getName() != null) {
                    if (deviceContainer.getChildCount() == 1 && deviceContainer.getChildAt(0).getClass().equals(ImageView.class)) {
                        deviceContainer.removeAllViews();
                    }

                    BatteryDevice bd = new BatteryDevice(btd);

                    FoundDeviceView fdv = new FoundDeviceView(context, bd, repository);

                    // Each row spans the full screen width and is 100 dp tall, converted to pixels
                    // for the current density.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(context), (int)DensityUtils.dpToPx(100, context));

                    fdv.setLayoutParams(lp);

                    deviceContainer.addView(fdv);
                }
            }
        }

        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            // The intent is passed to ConnectedDevicesEventsBR first; both screen updates can run
            // if both screens report visible.
            new ConnectedDevicesEventsBR().onReceive(context, intent);
            BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (app.isMainScreenVisible()) updateDeviceInList(btd, true);
            if (app.isDeviceScreenVisible()) setDeviceConnected(btd, true);
        }

        if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            new ConnectedDevicesEventsBR().onReceive(context, intent);
            BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (app.isMainScreenVisible()) updateDeviceInList(btd, false);
            if (app.isDeviceScreenVisible()) setDeviceConnected(btd, false);
        }
    }
}
