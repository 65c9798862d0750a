/*
 * Keeps one process-wide object that holds the app settings read from resources, the user settings
 * stored as JSON in SharedPreferences, the signed-in session and the objects screens pass to each
 * other. retrieveUserSettings fills all of this in one pass and copies the stored credentials into
 * the session fields. storeUserSettings writes userSettings, the local device id and the connected
 * device's address back. checkRetrievedSettings lets any entry point load at most once per
 * process. onOpen and onClose forward the main screen's open and close to every registered
 * listener.
 */
package com.quavano.driver_id.Model;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.quavano.driver_id.Model.Entities.GTBluetoothDevice;
import com.quavano.driver_id.Model.Entities.GTDIDQueueItem;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactive;
import com.quavano.driver_id.Model.Entities.GTUserSettings;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared state: the stored user settings, the signed-in session, the screens' selections
 * and the app settings (server address, request source, API key, logging) from res/values/config.xml.
 */
public class GTHelper {

    /** Told when the app's main screen opens or closes. */
    public interface OpenCloseAppListener {
        void onAppOpen();

        void onAppClose();
    }

    /**
     * Preference file shared by load and store; the tests clear this same file to simulate a fresh
     * install.
     */
    private static final String PREFS = "DIDSettings";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_LOCAL_DEVICE_ID = "localDeviceId";
    /**
     * The connected Bluetooth device is kept as its address string so that loading can rebuild it
     * with getRemoteDevice.
     */
    private static final String KEY_CONNECTED_DEVICE = "connectedDeviceAddress";

    /**
     * Created eagerly when the class loads; the tests reset its fields by reflection rather than
     * replacing it.
     */
    private static final GTHelper ourInstance = new GTHelper();

    public static GTHelper getInstance() {
        return ourInstance;
    }

    /**
     * Uses the same date pattern as the Retrofit converter, so stored dates are written in the
     * same text form the API uses.
     */
    private final Gson gson = new GsonBuilder().setDateFormat(RetrofitInstance.DATE_FORMAT).create();
    /**
     * Set only at the very end of a successful retrieveUserSettings, so a load that throws
     * part-way is tried again by the next checkRetrievedSettings.
     */
    private boolean settingsRetrieved = false;

    // app settings
    public String serverBaseUrl;
    public String requestSource;
    public String apiKey;
    public boolean shouldLog;

    // stored settings
    public GTUserSettings userSettings = new GTUserSettings();
    public String localDeviceId;

    // session
    public String token;
    public String clientId;
    public String userName;
    public String password;
    public boolean isLoggedIn = false;
    public boolean isRegister = false;
    public String emailToReset;
    public boolean canUseBiometrics = false;

    // identification
    public GTDIDQueueItem alertInProgress;
    public boolean didSucceed = false;
    public boolean didFail = false;
    public String lastVerifiedReason;

    // screen selections
    public List<GTVehicle> vehicleList = new ArrayList<>();
    public GTVehicle vehicleToLink;
    public List<GTBluetoothDevice> bluetoothDevicesList = new ArrayList<>();
    public GTVehicleLinkInfo vehicleLinkSelected;
    public GTScheduledDiDInactive scheduleToEdit;
    public List<GTScheduledDiDInactive> inactiveSchedules;

    public List<OpenCloseAppListener> openCloseAppListeners = new ArrayList<>();

    private GTHelper() { }

    /** Loads the app settings and the stored user settings, and restores the session they hold. */
    public void retrieveUserSettings(Context context) {
        serverBaseUrl = context.getString(R.string.server_base_url);
        requestSource = context.getString(R.string.request_source);
        apiKey = context.getString(R.string.api_key);
        shouldLog = context.getResources().getBoolean(R.bool.should_log);

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // When nothing has been stored yet, the parse yields null and the next line falls back to
        // new settings.
        GTUserSettings stored = gson.fromJson(prefs.getString(KEY_SETTINGS, ""), GTUserSettings.class);
        userSettings = stored != null ? stored : new GTUserSettings();
        // Makes sure callers can add links without null checks, whatever the stored JSON held.
        if (userSettings.vehicleInfoLinks == null) {
            userSettings.vehicleInfoLinks = new ArrayList<>();
        }
        // Null until a value has been stored.
        localDeviceId = prefs.getString(KEY_LOCAL_DEVICE_ID, null);

        String connectedAddress = prefs.getString(KEY_CONNECTED_DEVICE, null);
        // The default adapter is null on devices without Bluetooth; the device is then not rebuilt
        // from the address.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (connectedAddress != null && adapter != null) {
            userSettings.connectedDevice = adapter.getRemoteDevice(connectedAddress);
        }

        // These are copies: later assignments to the session fields do not change userSettings, so
        // storeUserSettings only persists them once they are also set there.
        token = userSettings.token;
        clientId = userSettings.clientId;
        userName = userSettings.userName;
        password = userSettings.password;
        settingsRetrieved = true;
    }

    /**
     * apply() writes asynchronously. A null device address removes that key, so the next load
     * leaves connectedDevice as parsed from the JSON.
     */
    public void storeUserSettings(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SETTINGS, gson.toJson(userSettings))
                .putString(KEY_LOCAL_DEVICE_ID, localDeviceId)
                .putString(KEY_CONNECTED_DEVICE, userSettings.connectedDevice == null ? null : userSettings.connectedDevice.getAddress())
                .apply();
    }

    /** Loads the settings if this process has not loaded them yet. */
    public void checkRetrievedSettings(Context context) {
        if (!settingsRetrieved) {
            retrieveUserSettings(context);
        }
    }

    /**
     * Duplicates are not filtered; a listener added twice is called twice.
     */
    public void addOpenCloseUpdateListener(OpenCloseAppListener listener) {
        openCloseAppListeners.add(listener);
    }

    public void onOpen() {
        // Loops over a copy, so a listener may add or remove listeners during the callback without
        // a ConcurrentModificationException.
        for (OpenCloseAppListener listener : new ArrayList<>(openCloseAppListeners)) {
            listener.onAppOpen();
        }
    }

    /**
     * Loops over a copy for the same reason as onOpen.
     */
    public void onClose() {
        for (OpenCloseAppListener listener : new ArrayList<>(openCloseAppListeners)) {
            listener.onAppClose();
        }
    }
}
