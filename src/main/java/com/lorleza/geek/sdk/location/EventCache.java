/*
 * Collects the Bluetooth LE devices heard during a one-second scan into the shared items list.
 * flush clears the list, starts a legacy LE scan with the callback, and posts a stop of that scan
 * one second later on handler 0. Meanwhile each advertisement does one of two things. A device not
 * yet listed is added with equal first and last seen times. A listed device gets a new RSSI and
 * last seen time. The list is copy-on-write, so a reader iterating it while the callback appends
 * sees a fixed snapshot.
 */
package com.lorleza.geek.sdk.location;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lorleza.geek.sdk.model.BleDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The BLE devices around, for the fingerprint query: flush() empties items and listens for one
 * second, the time the query waits before it reads them.
 */
public final class EventCache {
    private static final EventCache instance = new EventCache();
    /**
     * Copy-on-write, so the scan callback can add entries while other threads read the list.
     */
    public final List<BleDevice> items = new CopyOnWriteArrayList<>();

    private final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // indexOf below matches through BleDevice.equals. Lowercasing the address keeps the
            // stored form uniform whatever case the stack reports.
            BleDevice item = new BleDevice(device.getName(), device.getAddress().toLowerCase(), rssi);
            long now = System.currentTimeMillis();
            int index = items.indexOf(item);
            if (index < 0) {
                item.firstSeen = now;
                item.lastSeen = now;
                items.add(item);
            } else {
                // The stored object is updated in place and the new item is dropped, so firstSeen
                // keeps its first value.
                BleDevice seen = items.get(index);
                seen.level = rssi;
                seen.lastSeen = now;
            }
        }
    };

    public static EventCache getInstance() {
        return instance;
    }

    @SuppressLint("MissingPermission")
    public void flush() {
        // Cleared before scanning so each flush holds only devices heard in this window. A flush
        // whose scan cannot start leaves items empty.
        items.clear();
        Context context = GeekManager.getInstance().context;
        try {
            BluetoothManager manager = context == null ? null
                    : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            // Returns without scheduling a stop when there is no context or adapter, Bluetooth is
            // off, or startLeScan reports failure. A stop is therefore posted only for a scan that
            // started.
            if (adapter == null || !adapter.isEnabled() || !adapter.startLeScan(callback)) {
                return;
            }
            // The stop runs on handler 0 after 1000 ms. A caller that wants the full window waits
            // that long before reading items.
            HandlerManager.getInstance().getHandler(0).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.stopLeScan(callback);
                    } catch (Exception e) {
                        CrashHandler.getInstance().reportException(e);
                    }
                }
            }, 1000);
        } catch (Exception e) {
            CrashHandler.getInstance().reportException(e);
        }
    }
}
