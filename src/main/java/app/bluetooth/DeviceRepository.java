/*
 * Builds the main screen's rows for bonded Bluetooth devices and reads their battery levels over
 * the transport that fits each device's classified type. refreshDeviceList makes one swipeable row
 * per bonded device, seeded from stored levels, and installs the app session callback through
 * registerListener. A tap on a row opens DeviceActivity, and a drag is handed to an
 * UnpairRefreshThread. connect stores the target device and its row view in shared fields, then
 * starts a GATT read, an RFCOMM socket through HeadsetConnectThread, or a BLE scan. Levels arrive
 * at the session's onBatteryLevel and reach the view through showBatteryLevel; timeouts and failed
 * lookups call stopRefreshing, which clears the indicator and unlocks touch.
 */
package app.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.app.job.JobParameters;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.battery.AnalyticsLogger;
import app.battery.BatteryDbKt;
import app.battery.DensityUtils;
import app.battery.DeviceStorage;
import app.battery.ScreenUtils;
import callbacks.BatteryCallback;
import app.swipe.UnpairRefreshThread;

import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.R;
import tk.zalrivan.bluebatt.activities.DeviceActivity;
import tk.zalrivan.bluebatt.activities.MainActivity;
import tk.zalrivan.bluebatt.utils.StandardWidgetProvider;
import tk.zalrivan.bluebatt.utils.ThemeManager;
import tk.zalrivan.bluebatt.views.BatteryView;
import tk.zalrivan.bluebatt.views.DeviceDeleteView;
import tk.zalrivan.bluebatt.views.LockableScrollView;
import tk.zalrivan.bluebatt.views.RefreshView;

public class DeviceRepository {
    /**
     * Log tag for this class; HeadsetConnectThread logs under it as well.
     */
    final String tag = getClass().getName();
    Context context;
    /**
     * Written by the GATT read callback and read by the 3 second timer threads of awaitConnection
     * and awaitSocket, which run on other threads, hence volatile.
     */
    private volatile boolean levelRead = false;
    ConstraintLayout rootLayout;
    LockableScrollView scrollView;
    LinearLayout deviceList;
    LinearLayout discoveryList;
    AnalyticsLogger logger;
    /**
     * Target of the latest connect call. Callbacks and timer threads read this field and
     * deviceView when they fire, not values captured when the request started.
     */
    BatteryDevice device;
    private BatteryView deviceView;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced for every row built; onDeviceTouch uses whichever detector the field holds.
     */
    private GestureDetector gestureDetector;
    BluetoothLeScanner leScanner;
    BatteryScanCallback scanCallback;
    BluetoothGatt gatt;
    BluetoothHeadset headset;
    private ThemeManager themeManager;
    /**
     * Swipe animation of the row being dragged; onDeviceTouch only replaces it on a touch down
     * once the previous thread has finished.
     */
    private UnpairRefreshThread swipeThread;
    private BlueBatt app;

    /**
     * onServicesDiscovered looks up the first service, falls back to the second, and reads the
     * level characteristic from whichever was found.
     */
    private static final UUID batteryServiceUuid = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID altServiceUuid = UUID.fromString("0000FEE0-0000-1000-8000-00805f9b34fb");
    private static final UUID batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * The context must be a Service or an Activity: the Service cast is tried first, and its
     * ClassCastException selects the Activity cast.
     */
    public DeviceRepository(Context context) {
        this.context = context;
        try {
            app = (BlueBatt) ((Service) context).getApplication();
        } catch (ClassCastException e) {
            app = (BlueBatt) ((Activity) context).getApplication();
        }
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        leScanner = bluetoothAdapter.getBluetoothLeScanner();

        themeManager = new ThemeManager(context);
    }

    /**
     * uiLayouts is read by position: 0 root, 1 scroll view, 2 device list, 8 discovery list, so it
     * needs at least nine entries. Only this constructor sets deviceList and logger; without them
     * refreshDeviceList returns at once.
     */
    public DeviceRepository(Context context, ArrayList<View> uiLayouts) {
        this(context);
        rootLayout = (ConstraintLayout) uiLayouts.get(0);
        scrollView = (LockableScrollView) uiLayouts.get(1);
        deviceList = (LinearLayout) uiLayouts.get(2);
        discoveryList = (LinearLayout) uiLayouts.get(8);
        logger = new AnalyticsLogger(context);
    }


    /**
     * Rebuilds the row list from scratch. It is synchronized so two rebuilds cannot interleave
     * their removeAllViews and addView calls.
     */
    @SuppressLint("ClickableViewAccessibility")
    public synchronized void refreshDeviceList() {
        if (deviceList == null) {
            return;
        }
        // The rows below connect through this repository, so the session reports to it.
        registerListener();
        // Cleared first so that repeated refreshes do not stack duplicate rows.
        deviceList.removeAllViews();

        DeviceStorage storage = new DeviceStorage(context);
        ArrayList<String> connectedDeviceIds = storage.readConnectedDevices();
        // Keyed by the MAC address read as a hexadecimal number; each value list holds the int[]
        // levels at index 0 and the last read time as a Long at index 1.
        Map<Long, List> storedBatteryLevels = storage.readBatteryLevels();

        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice device : bondedDevices) {
            BluetoothDeviceType type = BluetoothDeviceType.classify(device);
            // Example: "00:00:00:00:01:0A" loses its colons to "00000000010A", which parses as
            // 266.
            List cachedDeviceData = storedBatteryLevels.get(Long.parseLong(device.getAddress().replace(":", ""), 16));
            // -1 means no stored read time; the check further down skips setLastReadTime in that
            // case.
            Long lastReading = -1L;
            int[] batteryLevels = null;
            if (cachedDeviceData != null) {
                batteryLevels = (int[]) cachedDeviceData.get(0);
                lastReading = (Long) cachedDeviceData.get(1);
            }
            BatteryDevice batteryDevice;
            // Type 5 keeps three levels: a cached array is copied by its first three entries, so
            // it must hold at least three, and with no cache all three are -1. Other types use
            // only the first entry, or -1.
            if (type.getType() == 5) {
                int[] incomingLevels = (batteryLevels != null) ? new int[]{batteryLevels[0], batteryLevels[1], batteryLevels[2]} : new int[]{-1, -1, -1};
                batteryDevice = new DeviceBatteryState(context, device, incomingLevels);
            } else {
                int level = (batteryLevels != null) ? batteryLevels[0] : -1;
                batteryDevice = new BatteryDevice(type, device, level);
            }
            // Connected state comes from the stored address list, not from a live query.
            if (connectedDeviceIds.contains(batteryDevice.getBluetoothDevice().getAddress())) {
                batteryDevice.setConnected(true);
            }
            if (lastReading != -1) {
                batteryDevice.setLastReadTime(lastReading);
            }

            // Saved without waiting; the completion lambda returns null and does nothing.
            BatteryDbKt.saveDeviceAsync(
                    context,
                    batteryDevice,
                    () -> null
            );

            //Add everything to views
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // Row width is screen width plus 200 dp: 100 dp for the refresh column on the left,
            // the full-width item, and the 100 dp delete column on the right.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.getScreenWidth(context) + (int) DensityUtils.dpToPx(200f, context), (int) DensityUtils.dpToPx(100f, context));
            layout.setLayoutParams(layoutParams);

            View refresh = new RefreshView(context);
            LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams((int) DensityUtils.dpToPx(48f, context), (int) DensityUtils.dpToPx(48f, context));
            //Refresh margins is left:x2 top/bottom:x1
            int margins = (int) DensityUtils.dpToPx(26f, context);
            // 52 dp left margin plus the 48 dp icon fills the 100 dp left column.
            refreshParams.setMargins(margins * 2, margins, 0, margins);
            refresh.setLayoutParams(refreshParams);

            View itemView = new BatteryView(context, batteryDevice);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(context), (int) DensityUtils.dpToPx(100f, context));
            itemView.setLayoutParams(itemParams);

            ArrayList<View> views = new ArrayList<>();
            views.add(deviceList);
            views.add(layout);
            DeviceDeleteView deleteView = new DeviceDeleteView(context, batteryDevice, views);
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams((int) DensityUtils.dpToPx(100f, context), (int) DensityUtils.dpToPx(100f, context));
            deleteView.setLayoutParams(deleteParams);

            layout.addView(refresh, 0);
            layout.addView(itemView, 1);
            layout.addView(deleteView, 2);

            // Gives onDeviceTouch a non-null thread whose isAlive it can check on the first touch.
            swipeThread = new UnpairRefreshThread(context, layout, scrollView, this);

            // Shifting the row left by 100 dp hides the refresh column, lines the item view up
            // with the screen edge and leaves the delete column past the right edge.
            final float restX = -DensityUtils.dpToPx(100f, context);

            // Returning true from onSingleTapUp makes onTouchEvent report true on the release of a
            // tap, which onDeviceTouch treats as a tap.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    // Report single taps so the touch listener can open the device screen
                    return true;
                }
            });

            layout.setOnTouchListener((v, event) -> {
                // The lambda captures this row's delete view, device and layout, so each row
                // handles its own touches.
                return onDeviceTouch(deleteView, batteryDevice, layout, restX, v, event);
            });

            deviceList.addView(layout);
            // Set after the row is added so it starts at the rest position.
            layout.setX(restX);
        }

        ((MainActivity) context).addDeviceAdRows();

        final String noneBonded;

        // With the adapter off, the placeholder says Bluetooth is turning on and enabling is
        // requested.
        if (!bluetoothAdapter.isEnabled()) {
            noneBonded = context.getString(R.string.bt_is_turning_on);
            enableBluetooth();
        } else {
            noneBonded = context.getString(R.string.you_have_not_paired);
        }
        // The placeholder appears only when the adapter reports no bonded devices; the adapter is
        // queried again here.
        if (bluetoothAdapter.getBondedDevices().size() == 0) {
            TextView infoText = new TextView(context);
            infoText.setHeight(ScreenUtils.getScreenHeight(context) / 3);
            infoText.setPadding(8, 0, 8, 0);
            infoText.setGravity(Gravity.CENTER);
            infoText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            infoText.setTextSize(15f);
            infoText.setTextColor(themeManager.getTextPrimaryColor());
            infoText.setText(noneBonded);
            deviceList.addView(infoText);
        }
    }

    /**
     * The cast requires device to be a DeviceBatteryState; connect calls this only for type 5.
     * startScan creates a fresh callback as well.
     */
    private void initScanner() {
        scanCallback = new BatteryScanCallback(context, (DeviceBatteryState) device, deviceView);
        ensureScanPermission();
    }

    /**
     * Builds one filter on manufacturer ID 0x4c with a 27-byte data and mask pair.
     */
    private List<ScanFilter> scanFilters() {
        List<ScanFilter> list = new ArrayList<>();
        // Only the first two bytes of the manufacturer data are matched
        byte[] data = new byte[27];
        data[0] = 0x07;
        data[1] = 0x19;
        // A mask byte of -1 (0xFF) requires an exact match. Zero bytes ignore the rest, so only
        // indices 0 and 1 of data count. Data and mask must be the same length.
        byte[] mask = new byte[27];
        mask[0] = -0x1;
        mask[1] = -0x1;
        ScanFilter filter = new ScanFilter.Builder().setManufacturerData(0x4c, data, mask).build();
        list.add(filter);
        return list;
    }

    /**
     * Low-latency mode with a 2 ms report delay; on API 23 and later every match is reported and
     * sticky matching is used.
     */
    private ScanSettings scanSettings() {
        ScanSettings settings;
        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(2L);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
        }

        settings = builder.build();

        return settings;
    }

    /**
     * Rebuilds a device from the address stored in the job extras under "bt_device_address". It
     * returns null when no bonded device has that address. Levels start unknown: three -1s for
     * type 5, one -1 otherwise.
     */
    public static BatteryDevice deviceFromJob(Context context, JobParameters params) {

        String address = params.getExtras().getString("bt_device_address");
        BluetoothDevice device = null;
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        for (BluetoothDevice pairedDevice : pairedDevices) {
            if (pairedDevice.getAddress().equals(address)) {
                device = pairedDevice;
                break;
            }
        }
        if (device == null) {
            return null;
        }
        BluetoothDeviceType type = BluetoothDeviceType.classify(device);
        BatteryDevice batteryDevice;
        if (type.getType() != 5) {
            batteryDevice = new BatteryDevice(type, device, -1);
        } else {
            batteryDevice = new DeviceBatteryState(context, device, new int[]{-1, -1, -1});
        }
        return batteryDevice;
    }

    /**
     * Returns the cached level array (index 0 of the stored list), or null when nothing is stored
     * for the device.
     */
    public static int[] getBatteryLevels(Context context, BatteryDevice device) {
        List batteryData = getCachedLevels(context, device);
        int[] levels;
        if (batteryData == null) {
            return null;
        } else {
            levels = (int[]) batteryData.get(0);
        }
        return levels;
    }

    /**
     * Reads the whole stored map on every call and uses the same hexadecimal address key as
     * refreshDeviceList.
     */
    public static List getCachedLevels(Context context, BatteryDevice device) {
        Map<Long, List> storedBatteryLevels = new DeviceStorage(context).readBatteryLevels();
        return storedBatteryLevels.get(Long.parseLong(device.getAddress().replace(":", ""), 16));
    }

    /**
     * GATT chain: a connection state change triggers service discovery, discovery triggers the
     * level read, and the read reports to the session.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Set before reporting, so a pending 3 second timer sees the read as done and
                // neither stops refreshing nor falls back to a socket.
                levelRead = true;
                // The level is read as an unsigned byte at offset 0, giving 0 to 255.
                int batteryLevel = characteristic
                        .getIntValue(
                                BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                // Reported against the repository's device field rather than anything derived from
                // the gatt argument.
                app.getSession().onBatteryLevel(device, new int[]{batteryLevel});
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            // Discovery is requested on every state change, through the stored gatt field.
            DeviceRepository.this.gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService batteryService = DeviceRepository.this.gatt
                    .getService(batteryServiceUuid);
            // When neither service is found, the refresh ends. Without a row view nothing is
            // stopped.
            if (batteryService == null) {
                System.out.println("Can't get battery service 1");
                batteryService = DeviceRepository.this.gatt.getService(altServiceUuid);
                if (batteryService == null) {
                    System.out.println("Can't get battery service 2");
                    if (deviceView != null) {
                        stopRefreshing();
                    }
                    return;
                }
            }
            BluetoothGattCharacteristic batteryLevel = batteryService
                    .getCharacteristic(batteryLevelUuid);
            if (batteryLevel == null) {
                System.out.println("Can't get battery level 1");
                if (deviceView != null) {
                    stopRefreshing();
                }
                return;
            }

            // The value arrives asynchronously in onCharacteristicRead.
            DeviceRepository.this.gatt.readCharacteristic(batteryLevel);
        }
    };

    /**
     * Timeout for the GATT-only path: after 3 seconds with no level read, the refresh is stopped.
     * run is synchronized because wait must hold the thread's own monitor.
     */
    private void awaitConnection() {
        levelRead = false;
        new Thread() {
            public synchronized void run() {
                try {
                    wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!levelRead) {
                    if (device != null) {
                        stopRefreshing();
                    }
                }
            }
        }.start();
    }

    /**
     * Fallback for dual-mode devices: if GATT has not produced a level within 3 seconds, a socket
     * connect to d starts.
     */
    private void awaitSocket(final BluetoothDevice d) {
        levelRead = false;
        new Thread() {
            public synchronized void run() {
                try {
                    wait(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!levelRead) {
                    connectDevice(d);
                }
            }
        }.start();
    }

    /**
     * Any discovery in progress is cancelled first so the new one starts clean.
     */
    public void restartDiscovery() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        checkLocationPermission();
    }

    /**
     * Without the fine location permission it only requests it, with request code 1; discovery
     * starts here only when the permission is already granted.
     */
    private void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            startDiscovery();
        }
    }

    private void ensureScanPermission() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without permission no scan starts. With a row view, permission is requested and the
            // indicator stopped. Without a view, permission is requested only while the device
            // screen is visible.
            if (deviceView != null) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                stopRefreshing();
            } else {
                if (app.isDeviceScreenVisible()) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);

                }
            }
        } else {
            startScan();
        }
    }

    /**
     * Slides the last swiped row, if it is not the one being touched, back to the current swipe
     * thread's rest X. Every row uses the same rest X, so that value fits any row.
     */
    private void closeOtherSwipe(LinearLayout selectedView) {
        LinearLayout lastSwipedLayout = scrollView.getLastSwipedLayout();
        if (lastSwipedLayout != null && lastSwipedLayout != selectedView) {
            lastSwipedLayout.setX(swipeThread.getRestX());
        }
    }

    /**
     * The device and view are kept in fields before any branch starts, because the callbacks and
     * timers read them later. The transport is chosen from the device type.
     */
    public void connect(final BatteryDevice device, @Nullable BatteryView view) {
        this.device = device;
        this.deviceView = view;
        // The previous refresh's GATT client is released before a new one can replace it.
        if (gatt != null) {
            gatt.close();
        }
        switch (device.getType()) {
            case 2:
            case 6:
                // Types 2 and 6 that are not dual-mode go straight to a socket. Dual-mode ones
                // start GATT, and awaitSocket falls back to a socket after 3 seconds.
                if (device.getBluetoothDevice().getType() !=
                        BluetoothDevice.DEVICE_TYPE_DUAL) {
                    connectDevice(device.getBluetoothDevice());
                    break;
                }
                awaitSocket(device.getBluetoothDevice());
                gatt = device.getBluetoothDevice().connectGatt(context.getApplicationContext(), false, gattCallback);
                break;
            case 1:
                // Type 1 uses GATT only, bounded by the 3 second timeout.
                awaitConnection();
                gatt = device.getBluetoothDevice().connectGatt(context.getApplicationContext(), false, gattCallback);
                break;
            case 5:
                // Type 5 reads levels from a BLE scan instead of a connection.
                initScanner();
                break;
            // Other types start nothing; canConnect returns false for them.
            default:
                break;
        }
    }

    public void enableBluetooth() {
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Asks for Bluetooth to come back on, then rebuilds, which shows the turning-on text.
     */
    public void onBluetoothOff() {
        enableBluetooth();
        refreshDeviceList();
    }

    public void onBluetoothOn() {
        refreshDeviceList();
    }

    /**
     * Always returns true, so the row keeps receiving the rest of the gesture.
     */
    private boolean onDeviceTouch(final DeviceDeleteView deleteView,
                                  final BatteryDevice device,
                                  final LinearLayout layout,
                                  final float restXPosition, View v, MotionEvent event) {
        boolean tapped = gestureDetector.onTouchEvent(event);
        // A tap opens the device screen only while the delete view is hidden.
        if (tapped && !deleteView.isShowing()) {
            // Open the device screen
            final Intent intent = new Intent(context, DeviceActivity.class);
            // Reads fields of MainActivity, so this handler needs the context to be a
            // MainActivity.
            app.setMaxInterstitialAd(((MainActivity) context).interstitialAd);
            device.writeToIntent(intent);
            intent.putExtra("firstOpen", ((MainActivity) context).introShown);
            intent.putExtra("noAds", ((MainActivity) context).noAds);
            intent.putExtra("purchasesAvailable", ((MainActivity) context).purchasesAvailable);
            DeviceRepository.startActivityLogged(context, intent);
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new drag starts only once the previous swipe thread has finished; otherwise
                // the touch down is ignored.
                if (!swipeThread.isAlive()) {
                    //Move aside the previously swiped row
                    closeOtherSwipe(layout);
                    swipeThread = new UnpairRefreshThread(context, layout, scrollView, DeviceRepository.this);
                    swipeThread.startDrag(event.getRawX());
                    swipeThread.drag(event.getRawX());
                    swipeThread.setRestX(restXPosition);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swipeThread.isAlive()) {
                    float dragThreshold = DensityUtils.dpToPx(5f, context);
                    // The thread starts once the finger moves more than 5 dp from the start: at
                    // density 2 that is 10 px, so a drag from 300 to 311 starts it. The NEW check
                    // keeps a thread from being started twice, which Thread.start forbids.
                    if ((event.getRawX() > swipeThread.getStartX() + dragThreshold || event.getRawX() < swipeThread.getStartX() - dragThreshold) && swipeThread.getState() == Thread.State.NEW) {
                        swipeThread.start();
                    }
                }
                // While the row is held open, further moves do not reposition it.
                if (!swipeThread.isHeldOpen()) {
                    swipeThread.drag(event.getRawX());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Release marks the swipe and records the row, so the next touch on another row
                // closes it through closeOtherSwipe.
                if (swipeThread.getSwipeState() == 0 && !deleteView.isShowing()) {
                    swipeThread.setSwipeState(1);
                    scrollView.setLastSwipedLayout(layout);
                }
                return true;
            default:
        }
        return true;
    }

    /**
     * Reads the level over a connected socket and reports it to the session under the repository's
     * device. When the reader finishes, the headset profile connection is restored.
     */
    final void connectHeadset(final BluetoothSocket socket) {
        new ClientSocketThread(socket) {
            @Override
            public void onLevelRead() {
                app.getSession().onBatteryLevel(DeviceRepository.this.device, new int[]{getLevel()});
            }

            @Override
            public void onFinished() {
                try {
                    if (headset == null) {
                        return;
                    }
                    // connect is called by reflection on the stored proxy; failures only print a
                    // trace.
                    Class klass = headset.getClass();
                    klass.getDeclaredMethod("connect", BluetoothDevice.class)
                            .invoke(headset, DeviceRepository.this.device.getBluetoothDevice());
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The list is cleared on the UI thread, while discovery is started from the calling thread.
     */
    public void startDiscovery() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                discoveryList.removeAllViews();
            }
        });
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Replaces the app-wide session, so only the latest repository receives levels. Display is
     * posted to the UI thread because reports come from Bluetooth and worker threads; logging runs
     * on the reporting thread with the repository's device.
     */
    public void registerListener() {
        app.setSession(new BatteryCallback() {
            @Override
            public void onBatteryLevel(BatteryDevice device, int[] values) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showBatteryLevel(values);
                    }
                });
                logger.logBatteryLevel(DeviceRepository.this.device, values);
            }
        });
    }

    /**
     * Stores the socket in the app, keyed by device.
     */
    public void saveSocket(BluetoothDevice device, BluetoothSocket socket) {
        app.addSocket(device, socket);
    }

    /**
     * Any socket already stored for this device is closed and removed before a new attempt. If
     * closing fails, the error is logged and the entry stays.
     */
    public void connectDevice(BluetoothDevice device) {
        app.getSocket(device);
        final BluetoothSocket existingSocket = app.getSocket(device);
        if (existingSocket != null) {
            try {
                existingSocket.close();
                app.removeSocket(device);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(tag, "Couldn't close the old socket");
            }
        }



        // The socket is built for the repository's current device, while the parameter device keys
        // the stored socket.
        HeadsetConnectThread thread = new HeadsetConnectThread(this, context, this.device, deviceView, device);
        thread.start();
    }

    /**
     * The scanner is fetched again if it was null, as it is when the adapter was off at
     * construction.
     */
    public void startScan() {
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }

        // Any scan still running with the previous callback is stopped before the callback is
        // replaced.
        leScanner.stopScan(scanCallback);
        scanCallback = new BatteryScanCallback(context, (DeviceBatteryState) device, deviceView);
        leScanner.startScan(scanFilters(), scanSettings(), scanCallback);
        scanCallback.flushBest();
        // The scan runs for 8 seconds, then stops and clears the indicator. A newer scan started
        // meanwhile keeps running, and its own timer clears the indicator.
        final BatteryScanCallback callback = scanCallback;
        Thread t = new Thread(new Runnable() {
            public synchronized void run() {
                try {
                    wait(8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                leScanner.stopScan(callback);
                callback.setScanning(false);
                if (deviceView != null && callback == scanCallback) {
                    stopRefreshing();
                }
            }
        });
        t.start();

        // 10500 ms is 2.5 seconds after the 8 second scan window ends.
        if (deviceView != null && device.isNewDevice()) {
            ((MainActivity) context).showInterstitialAfterDelay(10500);
        }

        if (context instanceof DeviceActivity) {
            ((DeviceActivity) context).showInterstitialAfterDelay(10500);
        }
    }

    /**
     * With no target device, the failure is logged, touch is unlocked and the list is rebuilt
     * instead of updating a view.
     */
    public void showBatteryLevel(int[] batteryLevels) {
        if (device == null) {
            logger.logException("Disp batt lev fail ");
            app.setTouchLocked(false);
            refreshDeviceList();
            return;
        }
        // Levels go to the device object first; the row is then redrawn from it.
        device.updateLevels(context, batteryLevels, true);
        if (deviceView != null) {
            deviceView.invalidate();
        }
        stopRefreshing();
        // The same 2 second delay schedules both the interstitial and the widget update.
        int delay = 2000;
        ((MainActivity) context).showInterstitialAfterDelay(delay);
        StandardWidgetProvider.scheduleUpdate(context, delay);
    }

    /**
     * Runs on a new thread so callers, including Bluetooth callbacks, return at once. It unlocks
     * touch in every case, and stops the row indicator only when a row view is set.
     */
    public void stopRefreshing() {
        //Stop the refresh indicator after a short wait
        new Thread() {
            public synchronized void run() {
                try {
                    wait(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                app.setTouchLocked(false);
                if (deviceView != null) {
                    deviceView.getUnpairRefreshDeviceThread().setRefreshing(false);
                }
            }
        }.start();
    }

    /**
     * An ignored device is refused, with a toast only when a row view is given. Otherwise it
     * accepts exactly the types that connect starts work for: 5, 1, 2 and 6.
     */
    public boolean canConnect(BatteryDevice device, @Nullable BatteryView view) {
        if (device.isIgnored(context)) {
            if (view != null) {
                Toast.makeText(context, context.getString(R.string.this_device_is_currently_ignored), Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return device.getType() == 5
                || device.getType() == 1
                || device.getType() == 2
                || device.getType() == 6;
    }

    /**
     * Logs a fixed marker through Logger.d, then starts the activity; a null intent starts
     * nothing.
     */
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }
}
