/*
 * Answers a headset's hands-free AT commands on a Bluetooth socket until the headset reports its
 * battery, then hands the level to subclass callbacks. run collects bytes into lines and answers
 * each line through reply. It then checks the line with parseLevel and stops as soon as a level is
 * found or the stream ends. level is volatile, so other threads calling getLevel see the value
 * this thread wrote.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Talks to a headset on its connected hands-free RFCOMM socket: every AT command it sends is
 * answered, until it reports its battery. Then onLevelRead runs, with getLevel() giving the level
 * in percent, and then onFinished. A socket that closes before that ends the thread without either.
 */
public class ClientSocketThread extends Thread {
    private final String tag = getClass().getName();
    private final BluetoothSocket socket;
    private volatile int level = -1;

    public ClientSocketThread(BluetoothSocket socket) {
        this.socket = socket;
    }

    /**
     * The battery level the headset reported, in percent; -1 until then.
     */
    public int getLevel() {
        return level;
    }

    public void onLevelRead() {
    }

    public void onFinished() {
    }

    @Override
    public void run() {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder line = new StringBuilder();
            int c;
            // Commands end with a carriage return; empty lines are skipped.
            while (level == -1 && (c = in.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    String command = line.toString().trim();
                    line.setLength(0);
                    // The reply is sent before parsing, so the battery report itself is answered
                    // with OK before the loop ends.
                    out.write(reply(command).getBytes());
                    out.flush();
                    level = parseLevel(command);
                }
            }
        } catch (IOException e) {
            Log.e(tag, "The headset socket was closed", e);
        }
        if (level != -1) {
            onLevelRead();
            onFinished();
        }
    }

    /**
     * The headset waits for the +BRSF and +CIND answers before it goes on; anything else gets OK.
     */
    private static String reply(String command) {
        // +BRSF: 0 advertises no gateway features.
        if (command.startsWith("AT+BRSF=")) {
            return "\r\n+BRSF: 0\r\n\r\nOK\r\n";
        } else if (command.equals("AT+CIND=?")) {
            return "\r\n+CIND: (\"service\",(0,1)),(\"call\",(0,1)),(\"callsetup\",(0-3)),(\"callheld\",(0-2)),"
                    + "(\"signal\",(0-5)),(\"roam\",(0,1)),(\"battchg\",(0-5))\r\n\r\nOK\r\n";
        } else if (command.equals("AT+CIND?")) {
            // The seven values follow the +CIND order above: service on, no call activity, signal
            // 5, not roaming and battery charge 5.
            return "\r\n+CIND: 1,0,0,0,5,0,5\r\n\r\nOK\r\n";
        }
        return "\r\nOK\r\n";
    }

    /**
     * AT+IPHONEACCEV=count,key,value,... reports the battery under key 1 as 0..9 (10..100 %);
     * AT+BIEV=2,level is the hands-free battery indicator, 0..100. Anything else, out of range or
     * malformed gives -1.
     */
    private static int parseLevel(String command) {
        try {
            if (command.startsWith("AT+IPHONEACCEV=")) {
                // For AT+IPHONEACCEV=2,1,7,2,0 the values are 2,1,7,2,0. The count 2 is read again
                // on each pass, and pair 0 has key 1 and value 7, giving (7 + 1) × 10 = 80.
                String[] values = command.substring(15).split(",");
                for (int i = 0; i < Integer.parseInt(values[0].trim()); i++) {
                    // Each pair's value is parsed before its key is checked, so a non-numeric
                    // value under any key makes the whole line give -1.
                    int value = Integer.parseInt(values[2 + 2 * i].trim());
                    if (values[1 + 2 * i].trim().equals("1") && value >= 0 && value <= 9) {
                        return (value + 1) * 10;
                    }
                }
            } else if (command.startsWith("AT+BIEV=")) {
                // AT+BIEV=2,65 splits into 2 and 65 and returns 65; a missing second field throws
                // and ends in the catch.
                String[] values = command.substring(8).split(",");
                int value = Integer.parseInt(values[1].trim());
                if (values[0].trim().equals("2") && value >= 0 && value <= 100) {
                    return value;
                }
            }
        } catch (RuntimeException e) {
            // A malformed report is skipped like any other line.
        }
        return -1;
    }
}
