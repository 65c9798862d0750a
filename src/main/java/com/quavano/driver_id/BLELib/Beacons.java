package com.quavano.driver_id.BLELib;

import android.content.Context;
import android.content.Intent;

import com.quavano.driver_id.BLELib.model.Beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's beacons: the context they broadcast their events in, and the ones that are active
 * (advertising or waiting to advertise).
 */
public class Beacons {

    private static Context appContext;
    private static final List<Beacon> active = new ArrayList<>();

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static List<Beacon> getActive() {
        synchronized (active) {
            return new ArrayList<>(active);
        }
    }

    public static void add(Beacon beacon) {
        synchronized (active) {
            if (!active.contains(beacon)) {
                active.add(beacon);
            }
        }
    }

    public static void remove(Beacon beacon) {
        synchronized (active) {
            active.remove(beacon);
        }
    }

    /** Sends a beacon event to this app only. */
    public static void broadcastLocalIntent(Intent intent) {
        if (appContext != null) {
            appContext.sendBroadcast(intent.setPackage(appContext.getPackageName()));
        }
    }
}
