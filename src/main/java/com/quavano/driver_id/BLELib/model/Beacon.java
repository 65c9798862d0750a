package com.quavano.driver_id.BLELib.model;

import android.app.PendingIntent;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.quavano.driver_id.BLELib.Beacons;
import com.quavano.driver_id.BLELib.ble.Advertiser;
import com.quavano.driver_id.Services.ProcessingService;

import java.util.UUID;

/**
 * A beacon the phone advertises: its advertise settings, its state, and the advertiser that
 * currently sends its frame. Subclasses give the frame.
 */
public abstract class Beacon {

    /** getActiveState(): the beacon is to be advertised. */
    public static final int ACTIVE_STATE_ENABLED = 0;
    /** getActiveState(): the beacon was stopped. */
    public static final int ACTIVE_STATE_STOPPED = 2;

    /** getAdvertiseState(): not on air. */
    public static final int ADVERTISE_STOPPED = 0;
    /** getAdvertiseState(): on air. */
    public static final int ADVERTISE_RUNNING = 1;
    /** getAdvertiseState(): the adapter refused it. */
    public static final int ADVERTISE_FAILED = 2;

    private final UUID uuid = UUID.randomUUID();
    private final long savedId = -1;
    private String name;
    private boolean connectable;
    private int advertiseMode = AdvertiseSettings.ADVERTISE_MODE_BALANCED;
    private int txPowerLevel = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
    private int activeState = ACTIVE_STATE_STOPPED;
    private int advertiseState = ADVERTISE_STOPPED;
    private long startedElapsedTime;
    private Advertiser advertiser;
    private Editor editor;

    /** Staged changes of a beacon, committed by apply(). edit() hands out the same one until then. */
    public class Editor {
        private String name = Beacon.this.name;
        private boolean connectable = Beacon.this.connectable;
        private int advertiseMode = Beacon.this.advertiseMode;

        public Editor setName(String name) {
            this.name = name;
            return this;
        }

        public Editor setConnectable(boolean connectable) {
            this.connectable = connectable;
            return this;
        }

        public Editor setAdvertiseMode(int advertiseMode) {
            this.advertiseMode = advertiseMode;
            return this;
        }

        public void apply() {
            Beacon.this.name = name;
            Beacon.this.connectable = connectable;
            Beacon.this.advertiseMode = advertiseMode;
            editor = null;
        }
    }

    protected Beacon(String name) {
        this.name = name;
    }

    public Editor edit() {
        if (editor == null) {
            editor = createEditor();
        }
        return editor;
    }

    protected Editor createEditor() {
        return new Editor();
    }

    /** The advertisement data (the frame) of this beacon. */
    protected abstract AdvertiseData buildAdvertiseData();

    public abstract int getKind();

    public UUID getUUID() {
        return uuid;
    }

    public long getSavedId() {
        return savedId;
    }


    public int getActiveState() {
        return activeState;
    }

    public int getAdvertiseState() {
        return advertiseState;
    }

    public void setAdvertiseState(int advertiseState) {
        this.advertiseState = advertiseState;
        if (advertiseState == ADVERTISE_RUNNING) {
            startedElapsedTime = SystemClock.elapsedRealtime();
        }
    }


    public Advertiser getAdvertiser() {
        return advertiser;
    }

    /**
     * When the advertiser's settings limit its time on air, the elapsed-realtime at which it ends and
     * is to be refreshed; 0 when it advertises until stopped.
     */
    public long getScheduledRefreshElapsedTime() {
        int timeout = advertiser == null ? 0 : advertiser.getSettings().getTimeout();
        return timeout > 0 ? startedElapsedTime + timeout : 0;
    }

    public PendingIntent getAlarmPendingIntent(Context context) {
        Intent intent = new Intent(ProcessingService.ACTION_ALARM, null, context, ProcessingService.class)
                .putExtra(ProcessingService.EXTRA_ITEM_ID, uuid);
        return PendingIntent.getService(context, uuid.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Marks the beacon active and asks the service to start its advertiser. */
    public void onAdvertiseEnabled(ProcessingService service) {
        activeState = ACTIVE_STATE_ENABLED;
        Beacons.add(this);
        service.startBeaconAdvertiser(this);
    }

    /** The adapter refused to advertise it (an AdvertiseCallback error code). */
    public void onAdvertiseFailed(int errorCode) {
        advertiseState = ADVERTISE_FAILED;
    }

    /** Builds a new advertiser with the current settings and frame. */
    public Advertiser recreateAdvertiser(ProcessingService service) {
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(advertiseMode)
                .setTxPowerLevel(txPowerLevel)
                .setConnectable(connectable)
                .setTimeout(0)
                .build();
        advertiser = new Advertiser(settings, buildAdvertiseData());
        return advertiser;
    }

    /** Bluetooth went off or the service stopped advertising: the beacon is off air. */
    public void onBluetoothDisabled(ProcessingService service) {
        advertiseState = ADVERTISE_STOPPED;
        service.cancelAlarm(getAlarmPendingIntent(service));
    }

    public void stop() {
        activeState = ACTIVE_STATE_STOPPED;
        advertiseState = ADVERTISE_STOPPED;
        advertiser = null;
        Beacons.remove(this);
    }
}
