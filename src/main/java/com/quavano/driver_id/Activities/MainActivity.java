/*
 * Acts as the launch screen: it plays a looping spinner, loads the stored user settings into the
 * GTHelper singleton and then picks the next screen. If an older settings store still exists and
 * the user has not logged in, it copies the saved credentials and fetches the vehicle list. It
 * then rebuilds vehicle links from the old vehicle-to-Bluetooth map, registers them with the
 * server, clears the old stores and saves the new settings. Every path except the
 * notification-settings one ends in startApp, while Firebase fetches its token alongside and
 * writes it into the same shared settings.
 */
package com.quavano.driver_id.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.quavano.driver_id.Managers.DIDDeviceManager;
import com.quavano.driver_id.Managers.LogManager;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTBluetoothDevice;
import com.quavano.driver_id.Model.Entities.GTDIDDevice;
import com.quavano.driver_id.Model.Entities.GTUserSettings;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the next activity to launch: either the notification settings screen or the screen
     * chosen by startApp, each built just before it is started.
     */
    private Intent intent;

    /**
     * Looping loader animation shown while settings load and while any migration request is still
     * in flight.
     */
    private LottieAnimationView aniSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading_old_data);

        aniSpinner = findViewById(R.id.ani_spinner);

        // Started before either branch, so the spinner keeps running during the asynchronous
        // vehicle request in checkForOldInformation.
        setUpAnimation();

        // Check if the user has instructed the app to open notification settings
        if(getIntent().hasExtra("OpenSettings")){
            try {
                // Targets this app's notification channel named ForegroundServiceChannel;
                // FLAG_ACTIVITY_NEW_TASK lets the settings screen open in its own task.
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, "ForegroundServiceChannel")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);

                // On this path settings are never loaded and startApp never runs; the activity
                // simply closes.
                finish();
            }catch (Exception ex){
                // If the settings screen cannot be opened, the failure is logged and the normal
                // start-up path runs instead, so the user still reaches the app.
                LogManager logManager = new LogManager();
                logManager.sendLog("...Crash When Opening Settings..." + ex.getMessage());

                GTHelper.getInstance().retrieveUserSettings(getApplicationContext());

                checkForOldInformation();
            }
        }else {
            // Load user settings from shared preferences
            GTHelper.getInstance().retrieveUserSettings(getApplicationContext());

            // Settings must be loaded first because checkForOldInformation reads hasLoggedIn to
            // decide whether migration is needed.
            checkForOldInformation();
        }
    }

    /**
     * Runs desired activity based on if the user has logged in before or not
     */
    private void startApp(){
        GTHelper theApp = GTHelper.getInstance();

        // A logged-in user with a client id and a non-empty device id but no local device id gets
        // a random UUID here. For example, straight after migration hasLoggedIn is true and
        // didDeviceId was just created, so this branch runs once. Later launches find
        // localDeviceId set and skip it.
        if(theApp.userSettings.clientId != null && theApp.userSettings.hasLoggedIn && theApp.userSettings.didDeviceId != null && !theApp.userSettings.didDeviceId.equals("") && (theApp.localDeviceId == null || theApp.localDeviceId.equals(""))){
            theApp.localDeviceId = UUID.randomUUID().toString();
            // Passing 5 allows the first attempt plus up to five retries, so at most six server
            // calls; navigation below does not wait for any of them.
            updateHardwareDeviceId(5);
            // Settings are saved at once, without waiting for the server call to finish.
            theApp.storeUserSettings(MainActivity.this);
        }

        // Both conditions must hold. A logged-in user whose local device id is still empty, for
        // instance because the client id or device id was missing so the block above was skipped,
        // is sent to onboarding instead.
        if(theApp.userSettings.hasLoggedIn && theApp.localDeviceId != null && !theApp.localDeviceId.equals("")){
            intent = new Intent(getApplicationContext(), FragmentNavigationActivity.class);
        }else {
            intent = new Intent(getApplicationContext(), OnboardingActivity.class);
        }

        Intent thisIntent = getIntent();

        // Pass loading info onto the next activity
        if(thisIntent.getExtras() != null){
            // Forwarding the extras lets the next screen see whatever launch data this activity
            // was started with.
            intent.putExtras(thisIntent.getExtras());
        }

        startActivity(intent);

        // Finishing removes the loading screen from the back stack.
        finish();
    }

    /**
     * Sends the local device id to the server, retrying up to the given number of times on failure
     */
    private void updateHardwareDeviceId(int retryTimes) {
        // The ids are read from the singleton on each attempt, so every retry sends the values
        // held at the moment it is made.
        GTHelper theApp = GTHelper.getInstance();

        DIDDeviceManager didDeviceManager = new DIDDeviceManager();
        didDeviceManager.updateHardwareId(new APIClient.ItemCallback<Boolean>() {
            @Override
            public void onResult(Boolean result) {
                // A false result and an error are both retried while retryTimes is above zero. A
                // call with 2 makes at most three requests (2, then 1, then 0, which stops). Each
                // retry starts only after the previous reply, so attempts never overlap.
                if(!result && retryTimes != 0){
                    updateHardwareDeviceId(retryTimes - 1);
                }
            }

            @Override
            public void onError(String errorMessage) {
                if(retryTimes != 0){
                    updateHardwareDeviceId(retryTimes - 1);
                }
            }
        }, theApp.userSettings.didDeviceId, theApp.localDeviceId);
    }

    private void setUpAnimation() {
        aniSpinner.setAnimation("animation_spinner.json");
        aniSpinner.setRepeatCount(LottieDrawable.INFINITE);
        aniSpinner.playAnimation();
    }

    /**
     * Fetches the Firebase instance token asynchronously, so the callback may run after startApp
     * has already moved on; it does not call storeUserSettings itself.
     */
    private void setupFirebase(){
        GTHelper theApp = GTHelper.getInstance();

        // Connect to firebase
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed token request leaves the stored token unchanged.
                        if (!task.isSuccessful()) {
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        // The server hears about the token only when a device id exists and the
                        // token is new or has changed. The old value is sent with the new one: a
                        // stored null and a fetched abc sends null and abc.
                        if(theApp.userSettings.didDeviceId != null && (theApp.userSettings.firebaseToken == null || (theApp.userSettings.firebaseToken != null && !theApp.userSettings.firebaseToken.equals(token)))){
                            DIDDeviceManager didDeviceManager = new DIDDeviceManager();
                            didDeviceManager.updateFirebaseToken(new APIClient.ItemCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean result) {

                                }

                                @Override
                                public void onError(String errorMessage) {

                                }
                            },theApp.userSettings.firebaseToken, token);
                        }

                        // Save it so we can push messages to the correct user
                        theApp.userSettings.firebaseToken = token;

                        // The fetched token is passed to LogManager after it is stored in the
                        // settings.
                        LogManager logManager = new LogManager();
                        logManager.sendLog(token);
                    }
                });
    }

    private void checkForOldInformation() {
        // Firebase is initialised here, before setupFirebase asks for the instance token.
        FirebaseApp.initializeApp(this);

        setupFirebase();

        GTHelper theApp = GTHelper.getInstance();

        VehicleManager vehicleManager = new VehicleManager();

        // GTTAG holds the old map of vehicle ids to Bluetooth addresses under VehicleIds and the
        // per-vehicle manual flags under VehicleReactive.
        SharedPreferences pref = this.getSharedPreferences(
                "GTTAG",
                Context.MODE_PRIVATE);

        // Migrate old settings
        SharedPreferences appSettings = this.getSharedPreferences(
                "GTPSettings",
                Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String settingsSaved = appSettings.getString("settings", "");
        // Migration runs only when the old settings JSON exists and the user is not logged in;
        // otherwise the app starts at once. On success the old stores are cleared and hasLoggedIn
        // is set, so it does not repeat. After an error both remain, and migration is tried again
        // on the next launch.
        if(settingsSaved != null && !settingsSaved.isEmpty() && !theApp.userSettings.hasLoggedIn){
            GTUserSettings gsSettings = new Gson().fromJson(settingsSaved, GTUserSettings.class);

            // The token and client id are copied into the GTHelper fields as well as into
            // userSettings before the vehicle request is made.
            theApp.userSettings.token = gsSettings.token;
            theApp.token = gsSettings.token;
            theApp.clientId = gsSettings.clientId;
            theApp.userSettings.userName = gsSettings.userName;
            theApp.userSettings.clientId = gsSettings.clientId;
            theApp.userSettings.password = gsSettings.password;

            vehicleManager.getVehicles(new APIClient.ItemCallback<List<GTVehicle>>(){
                @Override
                public void onResult(List<GTVehicle> result) {
                    // No answer from the server arrives as a null list, which is handled as an error.
                    if (result == null) {
                        onError("vehicle list request failed");
                        return;
                    }
                    String vehicleIdJSON = pref.getString("VehicleIds", "");
                    Type stringMap = new TypeToken<HashMap<String, String>>() {}.getType();
                    // Gson returns null for an empty string, so a missing VehicleIds entry yields
                    // null here and is replaced by an empty map below.
                    HashMap<String, String> vehicleAssociations =  gson.fromJson(vehicleIdJSON, stringMap);

                    String reactiveJSON = pref.getString("VehicleReactive", "");
                    // Values are compared as text, so only an entry equal to "true" marks a
                    // vehicle as manual.
                    HashMap<String, String> reactiveState =  gson.fromJson(reactiveJSON, stringMap);

                    //Create Driver ID Device
                    DIDDeviceManager didDeviceManager = new DIDDeviceManager();
                    GTDIDDevice device = new GTDIDDevice();

                    // The new random device id is also stored in userSettings, so startApp later
                    // sees a device id and creates the local device id.
                    device.didDeviceId = UUID.randomUUID().toString();
                    device.clientId = theApp.clientId;
                    device.deviceType = "Android";
                    device.deviceModel = Build.MODEL;
                    // Holds whatever token setupFirebase has stored by now, because the token and
                    // vehicle requests run independently; the value can still be null.
                    device.pushNotificationId = theApp.userSettings.firebaseToken;

                    theApp.userSettings.didDeviceId = device.didDeviceId;

                    if(vehicleAssociations == null){
                        vehicleAssociations = new HashMap<>();
                    }

                    // Loop through installed vehicles to link
                    for (Map.Entry<String,String> installedVehicle : vehicleAssociations.entrySet()) {
                        String vehicleId = installedVehicle.getKey();

                        // If the list repeats an id, findFirst takes the first match.
                        GTVehicle selectedVehicle = result.stream().filter(v -> v.getVehicleId().equals(vehicleId))
                                .findFirst()
                                .orElse(null);

                        if(selectedVehicle != null){
                            GTVehicleLinkInfo gtVehicleLinkInfo = new GTVehicleLinkInfo();

                            gtVehicleLinkInfo.vehicleId = selectedVehicle.getVehicleId();
                            gtVehicleLinkInfo.vehicleIcon = selectedVehicle.getVehicleIconURL();
                            gtVehicleLinkInfo.vehicleName = selectedVehicle.getName();
                            gtVehicleLinkInfo.vehicleMake = selectedVehicle.getMake();
                            gtVehicleLinkInfo.vehicleModel = selectedVehicle.getModel();
                            gtVehicleLinkInfo.vehicleReg = selectedVehicle.getVehicleRegistration();
                            // Each stored vehicle id maps to the address of its own Bluetooth device.
                            gtVehicleLinkInfo.linkedBluetoothDevices = new ArrayList<>(List.of(new GTBluetoothDevice(null, installedVehicle.getValue())));

                            // A vehicle with no entry in the manual map, or a map that did not
                            // load, defaults to automatic.
                            if(reactiveState != null && reactiveState.containsKey(vehicleId) && reactiveState.get(vehicleId).equals("true")){
                                gtVehicleLinkInfo.isManual = true;
                            }else {
                                gtVehicleLinkInfo.isManual = false;
                            }

                            gtVehicleLinkInfo.isSilent = false;

                            // Links are added to the saved settings straight away, whether or not
                            // the server request below succeeds.
                            theApp.userSettings.vehicleInfoLinks.add(gtVehicleLinkInfo);

                            // Each link request runs on its own, and its reply is not awaited
                            // before startApp.
                            didDeviceManager.createDIDDeviceVehicleLink(device, selectedVehicle, gtVehicleLinkInfo.isManual,true, new APIClient.ItemCallback<GTDIDDevice>() {
                                @Override
                                public void onResult(GTDIDDevice result) {

                                }

                                @Override
                                public void onError(String errorMessage) {

                                }
                            });
                        }
                    }

                    // Set after the loop and before startApp, so startApp treats the migrated user
                    // as signed in.
                    theApp.userSettings.hasLoggedIn = true;

                    // Clearing both old stores stops migration from running again on the next
                    // launch; apply writes in the background.
                    appSettings.edit().clear().apply();
                    pref.edit().clear().apply();

                    theApp.storeUserSettings(getApplicationContext());

                    // Start the app
                    startApp();
                }

                @Override
                public void onError(String errorMessage) {
                    // After a failed vehicle request nothing is cleared and hasLoggedIn stays
                    // false, so startApp routes the user to onboarding.
                    Log.d("message", errorMessage);
                    // Start the app
                    startApp();
                }
            });
        }else {
            // Start the app
            startApp();
        }
    }

    private void fakeOldData(){
        SharedPreferences pref = this.getSharedPreferences(
                "GTTAG",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = pref.edit();

        Gson gson = new Gson();
        HashMap<String,String> vehicleAssociations =  new HashMap<>();
        vehicleAssociations.put("8218501c-0e71-4db6-9743-899db8d29193", "00:11:22:33:44:55");

        prefEditor.putString("VehicleIds", gson.toJson(vehicleAssociations));

        HashMap<String,Boolean> vehicleReactive = new HashMap<>();
        vehicleReactive.put("8218501c-0e71-4db6-9743-899db8d29193", false);

        prefEditor.putString("VehicleReactive", gson.toJson(vehicleReactive));
        prefEditor.putString("PushId", "PUSH_ID_PLACEHOLDER");
        prefEditor.apply();


        SharedPreferences prefAppSettings = this.getSharedPreferences(
                "GTPSettings",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor prefAppSettingsEditor = prefAppSettings.edit();

        prefAppSettingsEditor.putString("settings", "{\"clientId\":\"CLIENT_ID_PLACEHOLDER\",\"fingerprint\":true,\"firstLink\":true,\"firstLogin\":true,\"password\":\"PASSWORD_PLACEHOLDER\",\"token\":\"TOKEN_PLACEHOLDER\",\"userName\":\"driver@fleet.example\"}");
        prefAppSettingsEditor.apply();
    }
}
