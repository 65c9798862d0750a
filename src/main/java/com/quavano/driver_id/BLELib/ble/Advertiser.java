/*
 * Pairs one advertisement's settings and data with the callback Android invokes when it tries to
 * start it, and passes that result on to the AdvertisersManager set through setManager. The same
 * object goes to startAdvertising and stopAdvertising, so it also identifies the advertisement
 * when stopping.
 */
package com.quavano.driver_id.BLELib.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;

/**
 * One advertisement (settings and data) and the callback that tells its
 * manager whether it started.
 */
public class Advertiser extends AdvertiseCallback {

    private final AdvertiseSettings settings;
    private final AdvertiseData data;
    private AdvertisersManager manager;

    public Advertiser(AdvertiseSettings settings, AdvertiseData data) {
        this.settings = settings;
        this.data = data;
    }

    public void setManager(AdvertisersManager manager) {
        this.manager = manager;
    }

    public AdvertiseSettings getSettings() {
        return settings;
    }

    public AdvertiseData getData() {
        return data;
    }

    @Override
    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        // With no manager set, the start result is dropped and no running list is updated.
        if (manager != null) {
            manager.onAdvertiserStarted(this);
        }
    }

    @Override
    public void onStartFailure(int errorCode) {
        if (manager != null) {
            manager.onAdvertiserFailed(this, errorCode);
        }
    }
}
