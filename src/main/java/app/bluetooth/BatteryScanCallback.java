/*
 * Collects Bluetooth LE scan results that carry manufacturer data, reads the left, right and case
 * battery digits from the hex form of that data, and keeps each reading together with its signal
 * strength. The scan callbacks fill the results set while scanning is true. flushBest starts a
 * thread that polls until setScanning(false) is called, then takes the reading with the strongest
 * RSSI and hands it to the DeviceBatteryState. The app session is told only when a stored level
 * changed. The static helpers turn the payload into hex, a hex digit into bits, and a digit into a
 * percentage.
 */
package app.bluetooth;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import tk.zalrivan.bluebatt.BlueBatt;
import tk.zalrivan.bluebatt.views.BatteryView;

public class BatteryScanCallback extends ScanCallback {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase characters, high nibble first, so byte 0x3A gives "3A". It
     * returns an empty string when there is no scan record or no data under the requested id, and
     * onScanResult then drops the result as too short.
     */
    static String toHex(ScanResult result) {
        if (result.getScanRecord() == null) {
            return "";
        }
        final byte[] bytes = result.getScanRecord().getManufacturerSpecificData(76);
        if (bytes == null) {
            return "";
        }
        final char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            final int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    DeviceBatteryState deviceState;
    Context context;
    FirebaseAnalytics analytics;
    BluetoothLeScanner scanner;
    BluetoothAdapter adapter;
    BatteryView view;
    BlueBatt app;
    /**
     * Starts true, so the flushBest thread keeps waiting until setScanning(false) is called;
     * volatile lets that thread see the change.
     */
    private volatile boolean scanning = true;
    /**
     * Each entry is [Integer rssi, int[] levels]; onScanResult adds entries and flushBest reads
     * them.
     */
    private HashSet<ArrayList<Object>> results;

    public BatteryScanCallback(Context ctx, DeviceBatteryState deviceState, @Nullable BatteryView view) {
        context = ctx;
        // The context must be a Service or an Activity; the Service cast is tried first, and a
        // ClassCastException falls back to Activity.
        try {
            app = (BlueBatt) ((Service) ctx).getApplication();
        } catch (ClassCastException ex) {
            app = (BlueBatt) ((Activity) ctx).getApplication();
        }
        this.view = view;
        this.deviceState = deviceState;
        analytics = FirebaseAnalytics.getInstance(context);
        results = new HashSet<>(0);
    }

    /**
     * Maps one hex digit to a percentage. 15 means no reading and gives -1, 0 gives 10, and any
     * other digit is multiplied by ten, so "7" gives 70 and "A" gives 100.
     */
    static int parseLevel(String hex) {
        final int ret = Integer.parseInt(hex, 16);
        if (ret == 15) return -1;
        if (ret == 0) return 10;
        return ret * 10;
    }

    static String bitsOf(String hex) {
        //a leading 1 is added so that leading zero bits survive the conversion, then cut off
        String base = "1";
        // Appends one zero per hex digit. For "5", base becomes "10", which is 16; 5 + 16 = 10101
        // in binary, which leaves "0101" after the cut.
        do {
            base = base + "0";
        } while (base.length() <= hex.length());
        BigInteger value = new BigInteger(hex, 16);
        BigInteger leadingOne = new BigInteger(base, 16);
        return value.add(leadingOne).toString(2).substring(1);
    }

    static boolean isSwapped(ScanResult result) {
        final String manufacturer = toHex(result);
        // Digit 10 of the hex payload holds the flag; onScanResult calls this only after checking
        // that the payload has at least 16 characters.
        final char flagsDigit = manufacturer.charAt(10);
        final String bits = bitsOf("" + flagsDigit);
        // Index 2 of the four bits is the bit worth 2; for digit 5 ("0101") it is 0, so the ears
        // are read as swapped.
        if (bits.charAt(2) == '0') {
            return true;
        }
        return false;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public void flushBest() {
        new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                while (scanning) {
                    try {
                        this.wait(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Every level starts at -1, so with no results updateLevels sees only invalid
                // values and changes nothing; a reading is chosen only if its RSSI is strictly
                // above -128.
                int preferredRssi = -128;
                int[] preferredLevels = new int[]{-1, -1, -1};
                for (ArrayList<Object> res : results) {
                    int rssi = (int) res.get(0);
                    if (rssi > preferredRssi) {
                        preferredLevels = (int[]) res.get(1);
                        preferredRssi = rssi;
                    }
                }
                if (deviceState.updateLevels(context, preferredLevels, true)) {
                    app.getSession().onBatteryLevel(deviceState, preferredLevels);
                }
            }
        }).start();
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        Iterator<ScanResult> it = results.iterator();
        while (it.hasNext()) {
            ScanResult res = it.next();
            // Batched results go through the single-result path one by one, with callbackType -1.
            onScanResult(-1, res);
        }
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter.getBluetoothLeScanner();

        String leftEar = "";
        String rightEar = "";

        final String matchPacket = toHex(result);
        // A shorter payload cannot supply the digits at positions 10, 12, 13 and 15 that are read
        // below.
        if (matchPacket.length() < 16) {
            return;
        }

        // Digits 12 and 13 hold the two ears, and the flag decides which of them is the left one.
        if (isSwapped(result)) {
            leftEar = "" + matchPacket.charAt(12);
            rightEar = "" + matchPacket.charAt(13);
        } else {
            leftEar = "" + matchPacket.charAt(13);
            rightEar = "" + matchPacket.charAt(12);
        }

        String caseLevel = "" + matchPacket.charAt(15);

        // Left, right, case is the index order that updateLevels compares against the stored
        // levels.
        int[] levels = new int[]{parseLevel(leftEar), parseLevel(rightEar), parseLevel(caseLevel)};

        ArrayList<Object> rssiAndLevels = new ArrayList<>(2);
        rssiAndLevels.add(0, result.getRssi());
        rssiAndLevels.add(1, levels);

        results.add(rssiAndLevels);
    }
}
