package app.net;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import app.core.AppSession;

/**
 * A Bluetooth receipt printer (ESC/POS over RFCOMM). {@link #start} checks that the device has
 * Bluetooth, that the app may use it and that it is on, and reports through the listener;
 * {@link #connect} opens the serial port of a paired printer off the main thread. The static
 * helpers lay text out for 58 mm paper (32 columns) and, in their wide forms, 80 mm paper (48
 * columns).
 */
public class BluetoothPrinter {

    /** Serial Port Profile, the service receipt printers offer over RFCOMM. */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int COLUMNS = 32;
    private static final int COLUMNS_WIDE = 48;

    private Listener listener;
    private Context context;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket;
    private BroadcastReceiver stateReceiver;
    /** Counts connect calls, so a connection that finishes after a newer one started is dropped. */
    private int connectAttempt;

    /**
     * What {@link #start} and {@link #connect} find. onConnected and onConnectFailed come from a
     * worker thread; the others from the calling (main) thread.
     */
    public interface Listener {
        void onConnectFailed(BluetoothDevice device, IOException error);

        /** Bluetooth was switched off while the printer was in use. */
        void onBluetoothOff();

        /** Android 12 and later: the nearby-devices permissions are not granted yet. */
        void onPermissionRequired();

        /** The device has no Bluetooth. */
        void onUnsupported();

        void onConnected(BluetoothSocket socket);

        /** Bluetooth is on and usable; the paired devices can be listed. */
        void onReady(BluetoothAdapter adapter);

        /** Bluetooth is off (or switching) and must be turned on first. */
        void onEnableRequired();

        void onConnecting();
    }

    /**
     * ESC/POS commands. Every byte is below 0x80, so a command survives being put into a String
     * and read back as UTF-8 with the receipt text.
     */
    public static class Commands {
        public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
        public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
        public static final byte[] TEXT_NORMAL = {0x1B, 0x21, 0x00};
        public static final byte[] TEXT_DOUBLE_HEIGHT = {0x1B, 0x21, 0x10};
        public static final byte[] TEXT_DOUBLE_SIZE = {0x1B, 0x21, 0x30};
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public BluetoothAdapter getAdapter() {
        return adapter;
    }

    /**
     * Checks support, permissions and the Bluetooth state, and tells the listener which one
     * holds (onReady when all is well). From here on, Bluetooth being switched off is reported.
     */
    public void start(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            if (listener != null) listener.onUnsupported();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED)) {
            if (listener != null) listener.onPermissionRequired();
            return;
        }
        if (adapter.getState() != BluetoothAdapter.STATE_ON) {
            if (listener != null) listener.onEnableRequired();
            return;
        }
        registerStateReceiver();
        if (listener != null) listener.onReady(adapter);
    }

    private void registerStateReceiver() {
        if (stateReceiver != null) {
            return;
        }
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    disconnect();
                    if (listener != null) listener.onBluetoothOff();
                }
            }
        };
        ContextCompat.registerReceiver(context, stateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The paired (bonded) devices, the printer last used (preference print_device) first. Empty
     * when Bluetooth is not ready or the permission is missing.
     */
    public ArrayList<BluetoothDevice> getPairedDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        if (adapter == null) {
            return devices;
        }
        Set<BluetoothDevice> bonded;
        try {
            bonded = adapter.getBondedDevices();
        } catch (SecurityException e) {
            return devices;
        }
        if (bonded == null) {
            return devices;
        }
        String saved = context != null
                ? AppSession.getInstance(context).getPreferences().getString("print_device", "") : "";
        for (BluetoothDevice device : bonded) {
            if (device.getAddress().equals(saved)) {
                devices.add(0, device);
            } else {
                devices.add(device);
            }
        }
        return devices;
    }

    /**
     * Connects to the printer's serial port on a worker thread, closing any earlier connection.
     * onConnecting is called at once; onConnected or onConnectFailed follow from the worker.
     */
    public void connect(BluetoothDevice device) {
        if (listener != null) listener.onConnecting();
        disconnect();
        final int attempt;
        synchronized (this) {
            attempt = ++connectAttempt;
        }
        new Thread(() -> {
            BluetoothSocket newSocket = null;
            try {
                newSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                newSocket.connect();
                synchronized (this) {
                    if (attempt != connectAttempt) {
                        // A newer connect call (or a disconnect) replaced this one.
                        newSocket.close();
                        return;
                    }
                    socket = newSocket;
                }
                if (listener != null) listener.onConnected(newSocket);
            } catch (IOException | SecurityException e) {
                closeQuietly(newSocket);
                synchronized (this) {
                    if (attempt != connectAttempt) {
                        return;
                    }
                }
                if (listener != null) {
                    listener.onConnectFailed(device, e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e));
                }
            }
        }).start();
    }

    /**
     * Closes the connection, and drops a connection still being opened.
     */
    public void disconnect() {
        BluetoothSocket old;
        synchronized (this) {
            connectAttempt++;
            old = socket;
            socket = null;
        }
        closeQuietly(old);
    }

    /**
     * Stops watching the Bluetooth state. The printer can be started again afterwards.
     */
    public void release() {
        if (stateReceiver != null && context != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                // Already unregistered.
            }
        }
        stateReceiver = null;
    }

    private static void closeQuietly(BluetoothSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // Nothing more to do with a socket that fails to close.
            }
        }
    }

    // ---------------------------------------------------------------- text layout

    /**
     * One receipt line on 58 mm paper: line breaks become spaces and the text is word-wrapped at
     * 32 columns (the lines joined by "\n", no newline at the end).
     */
    public static String formatLine(String text) {
        return wrap(flatten(text), COLUMNS);
    }

    /**
     * A label and a value on 58 mm paper: the label on the left and the value on the right of
     * 32 columns, ending with a newline. When both do not fit on one line, the label is wrapped
     * and the value follows right-aligned on the next lines.
     */
    public static String formatColumns(String label, String value) {
        return columns(label, value, COLUMNS);
    }

    /**
     * One receipt line on 80 mm paper (48 columns): word-wrapped when wrap is true, else cut to a
     * single line.
     */
    public static String formatLineWide(String text, boolean wrap) {
        String line = flatten(text);
        if (wrap) {
            return wrap(line, COLUMNS_WIDE);
        }
        return line.length() > COLUMNS_WIDE ? line.substring(0, COLUMNS_WIDE) : line;
    }

    /**
     * Text on 80 mm paper that keeps its own line breaks, each line word-wrapped at 48 columns.
     */
    public static String formatTextWide(String text) {
        String[] lines = (text != null ? text : "").split("\r?\n", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(wrap(lines[i], COLUMNS_WIDE));
        }
        return out.toString();
    }

    /**
     * {@link #formatColumns} for 80 mm paper (48 columns).
     */
    public static String formatColumnsWide(String label, String value) {
        return columns(label, value, COLUMNS_WIDE);
    }

    private static String flatten(String text) {
        return text != null ? text.replaceAll("[\\r\\n\\t]+", " ").trim() : "";
    }

    /**
     * Word-wraps at width columns; a word longer than a line is split.
     */
    private static String wrap(String text, int width) {
        StringBuilder out = new StringBuilder();
        StringBuilder line = new StringBuilder();
        for (String word : text.trim().split(" +")) {
            while (word.length() > width) {
                if (line.length() > 0) {
                    out.append(line).append('\n');
                    line.setLength(0);
                }
                out.append(word, 0, width).append('\n');
                word = word.substring(width);
            }
            if (word.isEmpty()) {
                continue;
            }
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                out.append(line).append('\n');
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        out.append(line);
        // A text ending in a split long word leaves a trailing newline; the caller adds its own.
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == '\n') {
            end--;
        }
        return out.substring(0, end);
    }

    private static String columns(String label, String value, int width) {
        String left = flatten(label);
        String right = flatten(value);
        StringBuilder out = new StringBuilder();
        if (left.length() + 1 + right.length() <= width) {
            out.append(left);
            for (int i = left.length() + right.length(); i < width; i++) {
                out.append(' ');
            }
            return out.append(right).append('\n').toString();
        }
        if (!left.isEmpty()) {
            out.append(wrap(left, width)).append('\n');
        }
        for (String line : wrap(right, width).split("\n")) {
            for (int i = line.length(); i < width; i++) {
                out.append(' ');
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }
}
