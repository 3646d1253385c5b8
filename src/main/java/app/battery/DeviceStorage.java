/*
 * Persists three pieces of data in app-private files through the Context: connected device
 * strings, ignored device strings, and a map of battery level histories keyed by long. Each file
 * holds a single line. The write methods delete the file, reopen it in MODE_PRIVATE and write the
 * joined text, and the matching read method splits the first line back apart. Reads return an
 * empty list or map for a missing or empty file instead of throwing, so callers may read before
 * anything was written.
 */
package app.battery;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceStorage {
    /**
     * Supplies openFileInput, openFileOutput and deleteFile for every method, so it must be
     * non-null.
     */
    private Context context;

    public DeviceStorage(Context c) {
        this.context = c;
    }

    /**
     * Returns the comma-split first line of connected_devices.bb; a stored entry that itself
     * contains a comma comes back as two entries.
     */
    public ArrayList<String> readConnectedDevices() {
        FileInputStream fis = null;

        try {
            fis = context.openFileInput("connected_devices.bb");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        String line = null;
        String[] split = new String[0];

        try {
            // An empty file makes readLine return null, so line.split throws NullPointerException
            // and the catch returns an empty list; this is how an empty list written by
            // writeConnectedDevices reads back as empty.
            line = reader.readLine();
            reader.close();
            split = line.split(",");
        } catch (Exception e) {
            return new ArrayList<>();
        }

        return new ArrayList<>(Arrays.asList(split));
    }

    /**
     * Uses the same single-line, comma-split format as readConnectedDevices, but for
     * ignored_devices.bb.
     */
    public  ArrayList<String> readIgnoredDevices() {
        FileInputStream fis = null;

        try {
            fis = context.openFileInput("ignored_devices.bb");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        String line = null;
        String[] split = new String[0];

        try {
            line = reader.readLine();
            reader.close();
            split = line.split(",");
        } catch (Exception e) {
            return new ArrayList<>();
        }

        return new ArrayList<>(Arrays.asList(split));
    }

    // Entries are stored as key'level;level;..._time, separated by commas.
    public Map<Long, List> readBatteryLevels() {
        FileInputStream fis = null;

        try {
            fis = context.openFileInput("previous_battery_levels.bb");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new HashMap<>();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
        String line = null;
        String[] split = new String[0];

        try {
            line = reader.readLine();
            reader.close();
            split = line.split(",");
        } catch (Exception e) {
            return new HashMap<>();
        }

        Map<Long, List> battery = new HashMap<>();

        // This loop runs outside the try, so a malformed entry throws NumberFormatException or
        // ArrayIndexOutOfBoundsException to the caller rather than yielding an empty map.
        for (String entry : split) {
            // For example, "42'80;75;70_1600" splits at the apostrophe into key 42 and
            // "80;75;70_1600". The text before "_" gives levels [80, 75, 70] and the text after it
            // gives time 1600, so the value list holds the int[] at index 0 and the Long at index
            // 1.
            String[] splitlevel = entry.split("\'");
            long key = Long.valueOf(splitlevel[0]);
            String[] splitdata = splitlevel[1].split("_");
            splitdata = splitdata[0].split(";");
            int[] levels = new int[splitdata.length];

            for (int i = 0; i < splitdata.length; i ++)
                levels[i] = Integer.valueOf(splitdata[i]);

            long time = Long.valueOf(splitlevel[1].split("_")[1]);
            List value = new ArrayList<>();
            value.add(levels);
            value.add(time);

            battery.put(key, value);
        }

        return battery;
    }

    /**
     * Overwrites connected_devices.bb with the strings joined by commas and no trailing comma, so
     * ["a","b"] becomes "a,b" and an empty list leaves an empty file. A failed open returns
     * silently, and write errors are only printed.
     */
    public void writeConnectedDevices(ArrayList<String> connected) {
        context.deleteFile("connected_devices.bb");
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput("connected_devices.bb", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        StringBuilder joined = new StringBuilder();

        for (int i = 0; i < connected.size(); i ++) {
            joined.append(connected.get(i));
            if (i < connected.size() - 1) joined.append(",");
        }

        try {
            fos.write(joined.toString().getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same comma-joined format as writeConnectedDevices, but for ignored_devices.bb.
     */
    public void writeIgnoredDevices(ArrayList<String> ignored) {
        context.deleteFile("ignored_devices.bb");
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput("ignored_devices.bb", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        StringBuilder joined = new StringBuilder();

        for (int i = 0; i < ignored.size(); i ++) {
            joined.append(ignored.get(i));
            if (i < ignored.size() - 1) joined.append(",");
        }

        try {
            fos.write(joined.toString().getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes entries in the map's iteration order as key'levels_time, joined by commas. Index 0 of
     * each value must be an int[], or the cast throws ClassCastException. The array must also be
     * non-empty: "5'_7" reads back with an empty level string, which Integer.valueOf rejects.
     */
    public void writeBatteryLevels(Map<Long, List> battery) {
        context.deleteFile("previous_battery_levels.bb");
        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput("previous_battery_levels.bb", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        StringBuilder batt = new StringBuilder();
        int loop = 0;

        for (Map.Entry<Long, List> entry : battery.entrySet()) {
            batt.append(String.valueOf(entry.getKey()));
            batt.append("\'");

            int[] levels = (int[]) entry.getValue().get(0);

            for (int i = 0; i < levels.length; i ++) {
                batt.append(String.valueOf(levels[i]));
                if (i < levels.length - 1) batt.append(";");
            }

            batt.append("_");
            batt.append(String.valueOf(entry.getValue().get(1)));
            // loop counts the entries already written, so commas go only between entries; with two
            // entries, one comma follows the first and none follows the second.
            if (loop < battery.entrySet().size() - 1) batt.append(",");

            loop ++;
        }


        try {
            fos.write(batt.toString().getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
