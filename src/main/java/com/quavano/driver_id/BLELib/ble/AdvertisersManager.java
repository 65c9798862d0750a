/*
 * Wraps the adapter's BluetoothLeAdvertiser: it starts and stops Advertiser objects, keeps the
 * ones it started in a running list, and relays each start result from the Advertiser callback to
 * its Listener. A failed start drops the advertiser from that list, so onBluetoothOff only stops
 * the ones still counted as running.
 */
package com.quavano.driver_id.BLELib.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and stops advertisers on the adapter's BluetoothLeAdvertiser and reports to its listener
 * which ones started or failed.
 */
@SuppressLint("MissingPermission")
public class AdvertisersManager {

    public interface Listener {
        void onAdvertiserStarted(Advertiser advertiser);

        void onAdvertiserFailed(Advertiser advertiser, int errorCode);
    }

    private final BluetoothAdapter adapter;
    private final Listener listener;
    private final List<Advertiser> running = new ArrayList<>();

    public AdvertisersManager(BluetoothManager bluetoothManager, Listener listener) {
        // getAdapter() can return null on hardware without Bluetooth; every later use of adapter
        // checks for that first.
        this.adapter = bluetoothManager.getAdapter();
        this.listener = listener;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean canAdvertise() {
        return isBluetoothEnabled() && adapter.getBluetoothLeAdvertiser() != null;
    }

    public boolean startAdvertiser(Advertiser advertiser) {
        BluetoothLeAdvertiser leAdvertiser = canAdvertise() ? adapter.getBluetoothLeAdvertiser() : null;
        if (leAdvertiser == null) {
            return false;
        }
        // Added before startAdvertising, since the success or failure callback comes afterwards
        // and onAdvertiserFailed removes the entry again.
        running.add(advertiser);
        leAdvertiser.startAdvertising(advertiser.getSettings(), advertiser.getData(), advertiser);
        return true;
    }

    public void stopAdvertiser(Advertiser advertiser) {
        // Removed even when Bluetooth is off or the advertiser is gone, in which case
        // stopAdvertising is skipped and only the bookkeeping changes.
        running.remove(advertiser);
        BluetoothLeAdvertiser leAdvertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (leAdvertiser != null && isBluetoothEnabled()) {
            leAdvertiser.stopAdvertising(advertiser);
        }
    }

    /** Stops every advertiser this manager started. */
    public void onBluetoothOff() {
        // Iterates over a copy because stopAdvertiser removes each entry from running while the
        // loop walks it.
        for (Advertiser advertiser : new ArrayList<>(running)) {
            stopAdvertiser(advertiser);
        }
    }

    void onAdvertiserStarted(Advertiser advertiser) {
        listener.onAdvertiserStarted(advertiser);
    }

    void onAdvertiserFailed(Advertiser advertiser, int errorCode) {
        running.remove(advertiser);
        listener.onAdvertiserFailed(advertiser, errorCode);
    }
}
