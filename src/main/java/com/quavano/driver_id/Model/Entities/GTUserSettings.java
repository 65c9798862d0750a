package com.quavano.driver_id.Model.Entities;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/** What the app keeps about its user between runs (stored as JSON by GTHelper). */
public class GTUserSettings {
    public String userName;
    public String password;
    public String token;
    public String clientId;
    public String userId;
    public boolean rememberMe;
    public boolean hasLoggedIn;
    public boolean hasAcceptedTerms;
    public String didDeviceId;
    public String firebaseToken;
    public String lastVerifiedVehicleId;
    public String lastVehicleChecked;
    public List<GTVehicleLinkInfo> vehicleInfoLinks = new ArrayList<>();

    /** Not stored as such: GTHelper keeps its address and rebuilds it. */
    public transient BluetoothDevice connectedDevice;
}
