/*
 * Runs one vehicle-verification cycle for the app's singleton manager. An incoming push message
 * either ends the journey or leads to a server query for pending alerts on each linked vehicle. A
 * non-reactive alert starts several checks at once: an iBeacon broadcast through the service, a
 * BLE scan for a device named after the vehicle id, a check of the connected Bluetooth audio
 * device, and GPS fixes compared with the vehicle's last reported position. The first check that
 * matches deletes the alert, records success in GTHelper's shared state, stops the checks and
 * posts a local notification; if the timer fires first, the attempt is marked failed. Every state
 * change goes through updateStatus, and the verification paths dereference con and currentService,
 * so both must be set beforehand.
 */
package com.quavano.driver_id.Managers;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.quavano.driver_id.Activities.MainActivity;
import com.quavano.driver_id.BLELib.Beacons;
import com.quavano.driver_id.BLELib.model.Beacon;
import com.quavano.driver_id.BLELib.model.iBeacon;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.DIDStatus;
import com.quavano.driver_id.Model.Entities.GTBluetoothDevice;
import com.quavano.driver_id.Model.Entities.GTDIDQueueItem;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.Entities.GTVehicleSummary;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;
import com.quavano.driver_id.Services.ProcessingService;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements LocationListener so that startLocationScanning can register this object for GPS
 * fixes; of the listener callbacks, only onLocationChanged does any work.
 */
public class ProcessingManager implements LocationListener {

    /**
     * Receives no arguments, so listeners read the new value from didStatus on the manager.
     */
    public interface StatusChangeListener  {
        void onDIDStatusChange();
    }

    /**
     * Created when the class loads; getInstance returns this same object on every call.
     */
    private static final ProcessingManager ourInstance = new ProcessingManager();

    public static ProcessingManager getInstance() {
        return ourInstance;
    }

    /**
     * Context used for permission checks, strings, system services, receiver registration and
     * storing settings; it must be set before any verification method runs.
     */
    public Context con;
    /**
     * The last value passed to updateStatus; checkForDIDAlerts reads it so that a running
     * verification is not reset to ready.
     */
    public DIDStatus didStatus;

    /**
     * Set true by startBLEBroadcast and false by journeyEnd.
     */
    public boolean isJourneyBeaconScanning = false;
    private boolean isCheckingAudio = false;

    /**
     * Compared with Location.distanceTo, which returns metres, so a phone within 4.5 m of the
     * vehicle's last reported position counts as being in it.
     */
    private double distanceTarget = 4.5;
    /**
     * Timer length in seconds when no checkTime was received; 120 gives a 120000 ms timer.
     */
    private int defaultCheckTime = 120;
    /**
     * Set from a push message's checkTime; stopTimer resets it to 0, so each verification needs
     * its own value or falls back to defaultCheckTime.
     */
    private int verificationDurationInSeconds = 0;

    /**
     * Non-null while a broadcast started here is running; stopBLEBroadcast uses it to decide
     * whether there is anything to stop.
     */
    private iBeacon beacon;

    /**
     * Receives results that already passed the name filters built in startBluetoothScanning, but
     * it rebuilds the expected name and compares again before verifying.
     */
    private ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, @NonNull ScanResult result) {
            GTHelper helper = GTHelper.getInstance();
            if (helper.alertInProgress != null) {
                // Example: a vehicle id of 1a2b3c4d-5e6f-... becomes 1a2b3c4d5e6f... and the
                // identifier is 1a2b3c4d5e; an id shorter than 10 characters after dash removal
                // makes substring throw.
                String modifiedVehicleId = helper.alertInProgress.vehicleId.replace("-", "");
                String smallBluetoothIdentifier = modifiedVehicleId.substring(0, 10);
                // When a scan result is detected check if it's our device id
                BluetoothDevice device = result.getDevice();

                // BLUETOOTH_CONNECT exists only from Android 12 (API 31).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(ProcessingManager.this.con, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                   // Without the permission the result is dropped and nothing is logged.
                   return;
                }

                String deviceName = device.getName();

                Method method;
                try {
                    // Prefers the device's alias through reflection; when the method does not
                    // exist, the exception is caught and the name from getName is kept.
                    method = device.getClass().getMethod("getAliasName");
                    if (method != null) {
                        deviceName = (String) method.invoke(device);
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                if (deviceName != null) {
                    // replace removes every occurrence, so X_LE and X_LE_LE both reduce to X and
                    // match the same identifier as the three scan filters.
                    if (deviceName.contains("_LE")) {
                        deviceName = deviceName.replace("_LE", "");
                    }

                    if (deviceName.equals(smallBluetoothIdentifier)) {

                        // Checked again because another check may have cleared the alert between
                        // the outer test and this point.
                        if (helper.alertInProgress != null) {

                            // Order matters: deleteAlert and lastVerifiedVehicleId read the
                            // vehicle id, so both run before alertInProgress is set to null.
                            logManager.sendLog("... AUTHORISED BY FMB BLUETOOTH");
                            helper.checkRetrievedSettings(con);
                            stopVerifying();
                            sendLocalNotification(con.getString(R.string.notif_verified_title), con.getString(R.string.notif_verified_body));
                            DIDDeviceManager deviceManager = new DIDDeviceManager();
                            deviceManager.deleteAlert("fmb", helper.alertInProgress.vehicleId);
                            helper.userSettings.lastVerifiedVehicleId = helper.alertInProgress.vehicleId;
                            helper.alertInProgress = null;
                            helper.didSucceed = true;
                            helper.storeUserSettings(con);
                            updateStatus(DIDStatus.DIDVerified);
                        }
                    }
                }
            }
        }
    };

    /**
     * Called in order by updateStatus; a listener added twice is notified twice.
     */
    public List<StatusChangeListener> statusChangeListeners;

    private LocationManager locationManager;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;

    /**
     * The pending give-up timer; a new Timer is created for each verification because a cancelled
     * Timer cannot be reused.
     */
    private Timer timeToVerify;

    private LatLng initialLocationFromNotification;
    private LatLng locationFromNotification;

    public ProcessingService currentService;

    private LogManager logManager;

    private static String CHANNEL_ID = "d-id-notifications";
    private NotificationManager notificationManager;
    private final int NOTIFICATION_ID = 1;

    /**
     * Alert requests not yet answered with "no alert"; a request that returns an alert never
     * decrements it.
     */
    private int requestsCount;

    /**
     * Registered by setUpBluetoothDeviceReceiver. On connect it verifies the current alert if the
     * device is linked to that vehicle, and it always records the connected device so
     * checkCurrentConnection can match it later; on disconnect it clears that record.
     */
    private final BroadcastReceiver bluetoothAudioReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            final GTHelper helper = GTHelper.getInstance();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                helper.checkRetrievedSettings(con);

                if (helper.alertInProgress != null) {
                    // Check current audio alert
                    GTVehicleLinkInfo vehicleLink = helper.userSettings.vehicleInfoLinks.stream()
                            .filter(vehicleLinkInfo -> vehicleLinkInfo.vehicleId.equals(helper.alertInProgress.vehicleId))
                            .findFirst()
                            .orElse(null);

                    if (vehicleLink != null) {
                        // Devices are matched by MAC address, not by name.
                        var vlinkBleDevice = vehicleLink.linkedBluetoothDevices.stream()
                                .filter((GTBluetoothDevice gtBleDevice) ->
                                        gtBleDevice.address.equals(device.getAddress()))
                                .findFirst()
                                .orElse(null);

                        if (vlinkBleDevice != null) {
                            stopVerifying();
                            logManager.sendLog("... AUTHORISED BY AUDIO BLUETOOTH");
                            // Delete the alert
                            DIDDeviceManager deviceManager = new DIDDeviceManager();
                            deviceManager.deleteAlert("audio", helper.alertInProgress.vehicleId);
                            sendLocalNotification(con.getString(R.string.notif_verified_title), con.getString(R.string.notif_verified_body));
                            helper.userSettings.lastVerifiedVehicleId = helper.alertInProgress.vehicleId;
                            helper.alertInProgress = null;
                            helper.didSucceed = true;
                            helper.storeUserSettings(con);
                            updateStatus(DIDStatus.DIDVerified);
                        }
                    }
                }

                // Recorded on every connect, whether or not an alert was pending or matched.
                helper.userSettings.connectedDevice = device;
                helper.storeUserSettings(context);
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // The stored device is cleared only if it has the same address as the one that
                // disconnected, so dropping some other device leaves it in place.
                helper.checkRetrievedSettings(con);
                if (helper.userSettings.connectedDevice != null) {
                    if (device != null) {
                        if (helper.userSettings.connectedDevice.getAddress() != null) {
                            if (helper.userSettings.connectedDevice.getAddress().equals(device.getAddress())) {
                               helper.userSettings.connectedDevice = null;
                               helper.storeUserSettings(context);
                            }
                        }
                    }
                }
            }
        }
    };

    public ProcessingManager() {
        logManager = new LogManager();
        statusChangeListeners = new ArrayList<>();
    }

    /**
     * Handles one push message in a fixed order: a journey-end flag returns at once; a reactive
     * alert while the app is neither foreground nor visible only shows a notification and returns;
     * otherwise any pending alert is shown and cleared, checkTime is stored, a key marks the alert
     * verified, and the server is queried for alerts. A null map is ignored.
     */
    public void notificationArrived(Map<String, String> notification) {

        if (notification != null) {
            if (notification.containsKey("journeyEnd")) {
                if (notification.get("journeyEnd").equals("true")) {
                    logManager.sendLog("... received journey end notification");
                    journeyEnd();
                    return;
                }
            }

            if (notification.containsKey("alertType")) {
                if (notification.get("alertType").equals("reactive")) {
                    logManager.sendLog("... received reactive (manual) notification");

                    // getMyMemoryState fills in the importance of this app's own process.
                    ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                    ActivityManager.getMyMemoryState(myProcess);
                    if (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        sendLocalNotification(notification.get("title"), notification.get("body"));
                        return;
                    }
                }
            }
            GTHelper helper = GTHelper.getInstance();

            // Clears the current alert after showing the message, so the alert query at the end
            // starts without it.
            if (helper.alertInProgress != null) {
                if (notification.containsKey("title") && notification.containsKey("body")) {
                    sendLocalNotification(notification.get("title"), notification.get("body"));
                    helper.alertInProgress = null;
                }
            }

            if (notification.containsKey("checkTime")) {
                // A non-numeric checkTime makes parseInt throw NumberFormatException, ending the
                // handling before the server query.
                verificationDurationInSeconds = Integer.parseInt(notification.get("checkTime"));
            }

            // Only the presence of key is tested; its value is not read.
            if (notification.containsKey("key")) {
                logManager.sendLog("... AUTHORISED BY BLE BROADCAST");
                helper.checkRetrievedSettings(con);

                if (helper.alertInProgress != null) {
                    logManager.sendAuditLog("Verified by ble broadcast", helper.alertInProgress.vehicleId);
                    helper.userSettings.lastVerifiedVehicleId = helper.alertInProgress.vehicleId;
                }
                helper.alertInProgress = null;
                helper.didSucceed = true;
                helper.storeUserSettings(con);
                updateStatus(DIDStatus.DIDVerified);
                stopVerifying();
                sendLocalNotification(con.getString(R.string.notif_verified_title), con.getString(R.string.notif_verified_body));
            }
            //checkforAlert
            updateStatus(DIDStatus.DIDRequestServerDIDs);
            checkForDIDAlerts();
        }
    }

    /**
     * Sends one alert request per linked vehicle and handles each answer in its own callback. An
     * answer with an alert stores it in alertInProgress and either waits for manual confirmation
     * or starts verifying; when several vehicles return alerts, the last answer overwrites the
     * earlier ones. Example: with 3 links, 2 empty answers and 1 alert, requestsCount falls from 3
     * to 1 and never reaches 0.
     */
    public void checkForDIDAlerts() {
        updateStatus(DIDStatus.DIDRequestingServerDIDs);
        logManager.sendLog("=============================================");
        logManager.sendLog("... checkForDIDAlerts for any D-iD vehicle alerts");
        var manager = new DIDDeviceManager();
        final var helper = GTHelper.getInstance();
        requestsCount = helper.userSettings.vehicleInfoLinks.size();
        // With no linked vehicles no request is sent, so this is the only place the status returns
        // to ready.
        if (requestsCount == 0) {
            updateStatus(DIDStatus.DIDReady);
        }
        for (GTVehicleLinkInfo vehicleLinkInfo : helper.userSettings.vehicleInfoLinks) {
            manager.getAlertForVehicle(vehicleLinkInfo.vehicleId, new APIClient.ItemCallback<GTDIDQueueItem>() {

                @Override
                public void onResult(GTDIDQueueItem result) {
                    if (result != null) {
                        helper.alertInProgress = result;
                        helper.userSettings.lastVehicleChecked = result.vehicleId;

                        // Reactive alerts start no checks; they wait for the user to confirm.
                        if (result.isDIDReactive) {
                            updateStatus(DIDStatus.DIDManualConfirmation);
                        }
                        else {
                            initialLocationFromNotification = new LatLng(result.lat, result.lng);
                            locationFromNotification = new LatLng(result.lat, result.lng);
                            updateStatus(DIDStatus.DIDVerifying);
                            helper.didSucceed = false;
                            helper.didFail = false;
                            startVerifying();
                        }
                    } else {
                        // Goes to ready only after every request came back empty and nothing is
                        // being verified; an empty answer that arrives after an alert sees
                        // DIDVerifying and leaves the checks running.
                        requestsCount--;
                        if (didStatus != DIDStatus.DIDVerifying && requestsCount == 0) {
                            logManager.sendLog("... no alerts found, ignoring");
                            updateStatus(DIDStatus.DIDReady);
                            stopVerifying();
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    // A failed request counts as answered with no alert.
                    onResult(null);
                }
            });
        }
    }

    /**
     * Ends the broadcast beacon and resets the success and failure flags; the status stays at
     * DIDJourneyEnd while an alert is still pending and becomes ready otherwise.
     */
    public void journeyEnd() {
        GTHelper helper = GTHelper.getInstance();
        // This is the same singleton as this object.
        ProcessingManager processingManager = ProcessingManager.getInstance();
        processingManager.updateStatus(DIDStatus.DIDJourneyEnd);
        stopBLEBroadcast();
        isJourneyBeaconScanning = false;
        helper.didSucceed = false;
        helper.didFail = false;
        if (helper.alertInProgress == null) {
            processingManager.updateStatus(DIDStatus.DIDReady);
        }
    }

    /**
     * Listeners run synchronously on whatever thread calls this, including the Timer thread in
     * startTimer and the scan and network callbacks, so they must not assume the main thread.
     */
    public void updateStatus(DIDStatus status) {
        didStatus = status;

        for (StatusChangeListener listener: statusChangeListeners) {
            listener.onDIDStatusChange();
        }
    }

    /**
     * Re-creates the list if it was nulled, so adding always succeeds.
     */
    public void addStatusChangeListener(StatusChangeListener listener) {
        if (statusChangeListeners == null) {
            statusChangeListeners = new ArrayList<>();
        }

        statusChangeListeners.add(listener);
    }

    public void removeStatusChangedListener(StatusChangeListener listener) {
        if (statusChangeListeners == null) {
            return;
        }

        statusChangeListeners.remove(listener);
    }

    public void clearStatusChangedListeners() {
        statusChangeListeners.clear();
    }

    /**
     * Starts the timer first, so the attempt can still time out even if a later check fails to
     * start. Needs alertInProgress to be set, since the Bluetooth scan and connection check read
     * its vehicle id. The audit line then lists the checks that are active.
     */
    public void startVerifying() {
        currentService.updateNotificationText(con.getString(R.string.notif_pinging));
        startTimer();
        startBLEBroadcast();
        startBluetoothScanning();
        startCheckingConnectedBluetooth();
        startLocationScanning();
        LogManager lm = new LogManager();
        GTHelper helper = GTHelper.getInstance();
        String type = "Started Verifying (";
        // Reads currentService.currentBeacon directly, so the service must already hold a beacon
        // object here.
        if (currentService.currentBeacon.getAdvertiseState() == Beacon.ADVERTISE_RUNNING) {
            type = type + "BLE Broadcast, ";
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled()) {
            type = type + "FMB Scan, ";
        }

        if (locationManager != null) {
            type = type + "Location Scan, ";
        }

        if (isCheckingAudio) {
            type = type + "Audio Checking, ";
        }

        // Example: with a running broadcast and location only, the text is "Started Verifying (BLE
        // Broadcast, Location Scan, )".
        type = type + ")";

        if (helper.alertInProgress != null) {
            lm.sendAuditLog(type, helper.alertInProgress.vehicleId);
        }
    }

    /**
     * Stops the timer, the scan and GPS updates only; the beacon broadcast keeps running until
     * journeyEnd, and the audio receiver stays registered.
     */
    public void stopVerifying() {
        stopTimer();
        stopBluetoothScanning();
        stopLocationScanning();
        currentService.updateNotificationText(con.getString(R.string.notif_vehicleSafe));
    }

    /**
     * Example: checkTime 60 schedules the give-up task after 60000 ms; with no checkTime it uses
     * 120 s, so 120000 ms.
     */
    private void startTimer() {
        int verificationInSeconds;
        if (verificationDurationInSeconds == 0) {
            verificationInSeconds = defaultCheckTime;
        }
        else {
            verificationInSeconds = verificationDurationInSeconds;
        }
        // A verification that is already running gives way to the new one.
        if (timeToVerify != null) {
            timeToVerify.cancel();
        }
        timeToVerify = new Timer();
        // Runs once on the Timer's own background thread unless stopTimer cancels it first.
        timeToVerify.schedule(new TimerTask(){
            @Override
            public void run() {
                GTHelper helper = GTHelper.getInstance();
                LogManager lmLocal = new LogManager();

                stopVerifying();

                if (helper.alertInProgress != null) {
                    lmLocal.sendAuditLog("Failed to verify via app. Giving Up...", helper.alertInProgress.vehicleId);
                    lmLocal.sendLog("... Failed To verify For vehicle: " + helper.alertInProgress.vehicleId);
                }

                // Cleared even when already null, so a late timeout always ends in DIDFailed.
                helper.alertInProgress = null;
                ProcessingManager processingManager = ProcessingManager.getInstance();
                helper.didFail = true;
                processingManager.updateStatus(DIDStatus.DIDFailed);
            }

        }, (verificationInSeconds * 1000));
    }

    /**
     * Resetting the duration here means the next startTimer uses defaultCheckTime unless a new
     * checkTime arrives.
     */
    private void stopTimer() {
        if (timeToVerify != null) {
            timeToVerify.cancel();
        }
        verificationDurationInSeconds = 0;
    }



    /**
     * Builds three device-name filters from the vehicle id; Android delivers a result that matches
     * any one of them. Example: for identifier 1a2b3c4d5e the names are 1a2b3c4d5e, 1a2b3c4d5e_LE
     * and 1a2b3c4d5e_LE_LE. Does nothing when the adapter is off.
     */
    public void startBluetoothScanning() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        GTHelper helper = GTHelper.getInstance();
        if (bluetoothAdapter.isEnabled()) {

            String modifiedVehicleId = helper.alertInProgress.vehicleId.replace("-", "");
            String smallBluetoothIdentifier = modifiedVehicleId.substring(0,10);
            String smallBluetoothIdentifierLE = smallBluetoothIdentifier + "_LE";
            String smallBluetoothIdentifierLE2 = smallBluetoothIdentifierLE + "_LE";

            logManager.sendLog("... Bluetooth Scan started looking for " + smallBluetoothIdentifier);
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setDeviceName(smallBluetoothIdentifier);
            ScanFilter filter = builder.build();

            ScanFilter.Builder builder1 = new ScanFilter.Builder();
            builder1.setDeviceName(smallBluetoothIdentifierLE);
            ScanFilter filterLE = builder1.build();

            ScanFilter.Builder builder2 = new ScanFilter.Builder();
            builder2.setDeviceName(smallBluetoothIdentifierLE2);
            ScanFilter filterLE2 = builder2.build();

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(filter);
            filters.add(filterLE);
            filters.add(filterLE2);

            ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
            settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            ScanSettings settings = settingsBuilder.build();

            // BLUETOOTH_SCAN exists only from Android 12 (API 31).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(con, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            bluetoothLeScanner.startScan(filters, settings, leScanCallback);
        }
    }

    public void stopBluetoothScanning() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothLeScanner != null && bluetoothAdapter.isEnabled()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(con, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // The scan is identified by the callback object, so the same leScanCallback instance
            // must be used to stop it.
            bluetoothLeScanner.stopScan(leScanCallback);
        }
    }

    /**
     * Requests GPS fixes at most every 2000 ms with no minimum distance, delivered to
     * onLocationChanged. It returns without requesting when neither fine nor coarse location is
     * granted.
     */
    public void startLocationScanning() {
        locationManager = (LocationManager) con.getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(con, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(con, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // This overload delivers updates on the calling thread's Looper, so the caller's thread
        // must have one.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, this);
        logManager.sendLog("... Location Updates Initiated");

    }

    public void stopLocationScanning() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Each fix sends a server request for the vehicle's last position and compares it with the
     * phone. Example: 3.2 m apart verifies the alert; 5 m is ignored until a later fix comes
     * closer.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        VehicleManager manager = new VehicleManager();
        final GTHelper helper = GTHelper.getInstance();
        if (helper.alertInProgress != null) {
            manager.getVehicleLastLocation(new APIClient.ItemCallback<GTVehicleSummary>() {
                @Override
                public void onResult(GTVehicleSummary result) {
                    Location vehicleLocation = new Location("");
                    vehicleLocation.setLatitude(result.getLat());
                    vehicleLocation.setLongitude(result.getLng());

                    if (location.distanceTo(vehicleLocation) < distanceTarget) {
                        // Checked again because the server answer arrives later and another check
                        // may have verified the alert in the meantime.
                        if (helper.alertInProgress != null) {
                            logManager.sendLog("... AUTHORISED BY LOCATION");
                            helper.checkRetrievedSettings(con);
                            stopVerifying();
                            sendLocalNotification(con.getString(R.string.notif_verified_title), con.getString(R.string.notif_verified_body));
                            DIDDeviceManager deviceManager = new DIDDeviceManager();
                            deviceManager.deleteAlert("loc", helper.alertInProgress.vehicleId);
                            helper.userSettings.lastVerifiedVehicleId = helper.alertInProgress.vehicleId;
                            helper.alertInProgress = null;
                            helper.didSucceed = true;
                            helper.storeUserSettings(con);
                            updateStatus(DIDStatus.DIDVerified);
                        }
                    }
                }

                // Errors are dropped; the next GPS fix sends a new request.
                @Override
                public void onError(String error) {

                }
            }, helper.alertInProgress.vehicleId);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    /**
     * Must run before checks rely on connect events; the receiver stays registered until
     * stopCheckingConnectedBluetooth.
     */
    public void setUpBluetoothDeviceReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        con.registerReceiver(bluetoothAudioReceiver, filter);
        // Only affects the label in the audit line written by startVerifying.
        isCheckingAudio = true;
    }

    /**
     * Checks the connection recorded in settings once; devices that connect later are handled by
     * bluetoothAudioReceiver.
     */
    public void startCheckingConnectedBluetooth() {
        logManager.sendLog("... scanning connected bluetooth audio devices");
        checkCurrentConnection();
    }

    /**
     * Verifies when the stored connected device's address matches a device linked to the alert's
     * vehicle. The filter reads alertInProgress, so it needs a pending alert whenever links exist.
     */
    public void checkCurrentConnection() {
        final GTHelper helper = GTHelper.getInstance();
        GTVehicleLinkInfo vehicleLink = helper.userSettings.vehicleInfoLinks.stream()
                .filter(vehicleLinkInfo -> vehicleLinkInfo.vehicleId.equals(helper.alertInProgress.vehicleId))
                .findFirst()
                .orElse(null);

        if (vehicleLink != null) {
            if (helper.userSettings.connectedDevice != null) {
                var gtBleDevice = vehicleLink.linkedBluetoothDevices.stream()
                        .filter((GTBluetoothDevice gtDevice) ->
                                gtDevice.address.equals(helper.userSettings.connectedDevice.getAddress()))
                        .findFirst()
                        .orElse(null);
                if (gtBleDevice != null) {
                    if (helper.alertInProgress != null) {
                        stopVerifying();
                        logManager.sendLog("... AUTHORISED BY AUDIO BLUETOOTH");
                        helper.checkRetrievedSettings(con);
                        // Delete the alert
                        DIDDeviceManager deviceManager = new DIDDeviceManager();
                        deviceManager.deleteAlert("audio", helper.alertInProgress.vehicleId);
                        sendLocalNotification(con.getString(R.string.notif_verified_title), con.getString(R.string.notif_verified_body));
                        helper.userSettings.lastVerifiedVehicleId = helper.alertInProgress.vehicleId;
                        helper.alertInProgress = null;
                        helper.didSucceed = true;
                        helper.storeUserSettings(con);
                        updateStatus(DIDStatus.DIDVerified);
                    }
                }
            }
        }
    }

    public void stopCheckingConnectedBluetooth() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored so this can be called at any time.
            con.unregisterReceiver(bluetoothAudioReceiver);
        } catch (Exception ignored) { }
    }

    /**
     * Builds an iBeacon whose UUID is the stored didDeviceId and hands it to the service to
     * advertise, stopping any earlier one first. A didDeviceId that is not in UUID form makes
     * UUID.fromString throw IllegalArgumentException.
     */
    public void startBLEBroadcast() {
        if (!Beacons.isInitialized()) {
            Beacons.initialize(con);
        }

        if (currentService.currentBeacon != null) {
            stopBLEBroadcast();
        }

        GTHelper helper = GTHelper.getInstance();
        String deviceId = helper.userSettings.didDeviceId;

        UUID beaconUUID = UUID.fromString(deviceId);
        // Major and minor are both set to the same value, and setIndicators repeats the UUID,
        // major and minor below.
        beacon = new iBeacon(getBytesFromUUID(beaconUUID), 0x1EE3, 0x1EE3, "BEACON");



        beacon.edit().setConnectable(true);
        beacon.edit().setName("D-iD");
        beacon.edit().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
        beacon.edit().setIndicators(getBytesFromUUID(beaconUUID), 0x1EE3, 0x1EE3);
        // The edits above take effect only once apply is called.
        beacon.edit().apply();

        currentService.startBLEBroadcast(beacon);

        isJourneyBeaconScanning = true;
        logManager.sendLog("... starting iBeacon");
    }

    /**
     * Calling it again is a no-op because beacon is cleared after the first stop.
     */
    public void stopBLEBroadcast() {
        if (beacon != null) {
            currentService.stopBeacon();
            beacon = null;
        }
    }

    /**
     * ByteBuffer writes big-endian by default, so the bytes follow the UUID's text order:
     * 00112233-4455-6677-8899-aabbccddeeff gives 00 11 22 ... ff.
     */
    public static byte[] getBytesFromUUID(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    public void sendLocalNotification(String localTitle, String localBody) {

        // Creating a channel with an existing id does not change its importance, so calling this
        // for every notification keeps the first settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int notificationImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notifications", notificationImportance);
            channel.setDescription("Notification channel");
            channel.enableVibration(true);
            NotificationManager notificationManager = con.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        Intent notificationIntent = new Intent(con, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("fromNotification", true);
        notificationIntent.putExtras(bundle);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent intent = PendingIntent.getActivity(
                con.getApplicationContext(), 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(con.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(localTitle)
                .setContentText(localBody)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.icon_transparent_logo);
        builder.setContentIntent(intent);

        builder.build().flags |= Notification.FLAG_AUTO_CANCEL;
        // Every local notification uses the same NOTIFICATION_ID, so each one replaces the
        // previous one instead of stacking.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
