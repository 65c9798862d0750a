package com.quavano.driver_id.Fragments;

import android.Manifest;
import android.animation.Animator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Managers.DIDDeviceManager;
import com.quavano.driver_id.Managers.LogManager;
import com.quavano.driver_id.Managers.ProcessingManager;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.DIDStatus;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;
import com.quavano.driver_id.Services.ProcessingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

//***********************************************************************************************************
//*********** StandByFragment.java **************************************************************************
public class StandByFragment extends Fragment
implements Animator.AnimatorListener, View.OnClickListener
{
    //references to views within the view
    private TextView txtReg, txtMake, txtModel, txtStatus, txtDesc;
    private String label;
    private ImageView imgCarIcon;
    private Context con;
    private LottieAnimationView aniLoading, aniFail, aniSuccess, aniInit;
    private ConstraintLayout conLastVehicle;
    private Button btnInVehicle;

    //booleans to control the animation display
    private boolean refreshAnimation = false, isChecking = false,
            failAnimation = false, successAnimation = false;

    //permissions required by this sdk
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private ArrayList<String> REQUIRED_SDK_PERMISSIONS = new ArrayList<>();

    //objects and variables to support biometric functionality
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    //***********************************************************************************************************
    //************* StandByFragment() ***************************************************************************

    public StandByFragment() {
        // Required empty public constructor
    }

    //***********************************************************************************************************
    //************* onCreate() **********************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //***********************************************************************************************************
    //************* onCreateView() ******************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //inflate the view and set up variable references
        View view = inflater.inflate(R.layout.fragment_stand_by, container,
                false);

        // These are appended on every onCreateView. If the view is recreated on the same instance,
        // the same permissions are added again and checkPermissions checks each copy.
        REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.ACCESS_FINE_LOCATION);
        REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.BLUETOOTH_ADMIN);
        REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.BLUETOOTH);

        // BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE and BLUETOOTH_SCAN exist only from Android 12
        // (API 31). Older versions get only the four permissions above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Require bluetooth connect, advertise and scan permissions
            REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.BLUETOOTH_CONNECT);
            REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        //clear the title bar text
        ((FragmentNavigationActivity) getActivity()).setTitleBarText("");

        //get reference to the animation views
        aniInit = view.findViewById(R.id.ani_init);
        aniLoading = view.findViewById(R.id.ani_loading);
        aniFail = view.findViewById(R.id.ani_fail);
        aniSuccess = view.findViewById(R.id.ani_success);

        //get references to the last vehicle view and related sub views
        conLastVehicle = view.findViewById(R.id.con_lastVehicle);
        txtReg = view.findViewById(R.id.txt_carReg);
        txtMake = view.findViewById(R.id.txt_carMake);
        txtModel = view.findViewById(R.id.txt_carModel);
        imgCarIcon = view.findViewById(R.id.img_carIcon);

        //label control reference
        txtStatus = view.findViewById(R.id.txt_primed);
        if (label != null) txtStatus.setText(label);

        //get reference to button
        btnInVehicle = view.findViewById(R.id.btn_inVehicle);
        txtDesc = view.findViewById(R.id.txt_inVehicle);

        //wire up button listener
        btnInVehicle.setOnClickListener(this);
        // The button stays hidden until setUpIsVerifying shows it. onResume hides it again once a
        // success or failure has been shown.
        btnInVehicle.setVisibility(View.GONE);

        //get context to support service creation and biometrics
        con = getContext();

        //set up the animation and last vehicle views
        setUpAnimation();
        // Both setup calls use the views found above, so they must stay after the findViewById
        // calls.
        setUpLastVehicle();

        //check permissions and set up the verification service
        checkPermissions();
        // checkPermissions, setUpService, checkBiometrics and setUpBiometricPrompt all use con,
        // which is set above, so it must be assigned before them. The permission request is
        // asynchronous, so the service is started without waiting for the user's answer.
        setUpService();

        //check if biometrics are available and set up the authentication service
        checkBiometrics();
        // The prompt is built even when biometrics are unavailable. onClick uses it only when
        // canUseBiometrics is true.
        setUpBiometricPrompt();

        //return the view
        return view;
    }

    //***********************************************************************************************************
    //************* onResume() **********************************************************************************

    @Override
    public void onResume() {
        super.onResume();

        //check if the fragment has been loaded by clicking on a notification alert
        Intent intent = ((FragmentNavigationActivity) getActivity()).getIntent();

        // The activity's intent outlives this resume, so the extra is removed once handled.
        // Without that, every later resume would repeat the status update and the server alert
        // check.
        if(intent.hasExtra("fromNotification") &&
                intent.getBooleanExtra("fromNotification", false)){
            intent.removeExtra("fromNotification");

            //get reference to the processing manager instance which controls the ID process
            ProcessingManager processingManager =
                    ProcessingManager.getInstance();

            //update the status of the process and check for server side alerts
            processingManager.updateStatus(DIDStatus.DIDRequestServerDIDs);
            processingManager.checkForDIDAlerts();
        }

        // didSucceed is checked first, so it wins if both flags are set. Both flags are cleared in
        // either branch, so each outcome plays its animation and sound only once.
        GTHelper gtHelper = GTHelper.getInstance();

        //if the driver has been identified and the success screen is shown
        if(gtHelper.didSucceed){
            // This only sets a flag. The screen switches when the initial animation ends or the
            // looping loading animation next repeats.
            successAnimation();

            //play in vehicle notification
            MediaPlayer mp = MediaPlayer.create(con, R.raw.success);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });

            // The sound starts 2500 ms after resume, on the main thread. The player releases
            // itself when playback completes.
            new android.os.Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        public void run() {
                            mp.start();
                        }
                    },
                    2500);

            gtHelper.didSucceed = false;
            gtHelper.didFail = false;

            // Returns the screen to the idle state by hiding the button and resetting the text,
            // which undoes setUpIsVerifying.
            btnInVehicle.setVisibility(View.GONE);
            txtDesc.setText(getString(R.string.txt_beInVehicle));

        }else if(gtHelper.didFail){

            //show fail screen
            failedAnimation();

            //play failed notification sound
            MediaPlayer mp = MediaPlayer.create(con, R.raw.fail);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });

            new android.os.Handler(Looper.getMainLooper()).postDelayed(
                    new Runnable() {
                        public void run() {
                            mp.start();
                        }
                    },
                    2500);

            gtHelper.didSucceed = false;
            gtHelper.didFail = false;

            btnInVehicle.setVisibility(View.GONE);
            txtDesc.setText(getString(R.string.txt_beInVehicle));
        }
    }

    //***********************************************************************************************************
    //************* setUpBiometricPrompt() **********************************************************************

    private void setUpBiometricPrompt(){

        //get main executor for activity
        executor = ContextCompat.getMainExecutor(con);

        //set up biometric prompt authentication callback
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {

            // Callbacks run on the main executor, so toasts and view work are on the UI thread.
            // This fires for unrecoverable errors and also when the user cancels or presses the
            // negative button. All of these show the same failed message and leave the process
            // unverified.
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(con, "Authentication failed", Toast.LENGTH_SHORT).show();
            }

            // This runs the same verification steps as the non-biometric branch of onClick. A
            // change to one must be mirrored in the other.
            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                // alertInProgress.vehicleId is read before alertInProgress is nulled. didSucceed
                // is set here and later read and cleared by onResume to show the success screen.
                // Settings are stored before the status changes to DIDVerified.
                LogManager logManager = new LogManager();

                //get reference to the processing manager instance which controls the ID process
                ProcessingManager processingManager =
                        ProcessingManager.getInstance();

                //get reference to the helper class instance
                GTHelper gtHelper = GTHelper.getInstance();
                // The context is fetched at callback time rather than reusing con.
                Context context = getContext();

                //log the user verification
                logManager.sendLog("... AUTHORISED BY USER");

                //reload the user settings and stop verifying
                gtHelper.checkRetrievedSettings(context);
                processingManager.stopVerifying();

                //send a local notification confirming the verification
                processingManager.sendLocalNotification(
                        context.getString(R.string.notif_verified_title),
                        context.getString(R.string.notif_verified_body));

                //delete any server side alerts
                DIDDeviceManager nearbyDeviceManager = new DIDDeviceManager();

                //if no alert has been set
                if(gtHelper.alertInProgress == null){

                    //delete the alert from this user
                    nearbyDeviceManager.deleteAlert(
                            "user",
                            gtHelper.userSettings.lastVehicleChecked);

                    //update the last verified vehicle Id this user has at this vehicle
                    gtHelper.userSettings.lastVerifiedVehicleId = gtHelper.userSettings.lastVehicleChecked;

                }else{

                    //delete the alert from this user
                    nearbyDeviceManager.deleteAlert(
                            "user",
                            gtHelper.alertInProgress.vehicleId);

                    //update the last verified vehicle Id this user has at this vehicle
                    gtHelper.userSettings.lastVerifiedVehicleId = gtHelper.alertInProgress.vehicleId;
                }

                //clear any alert that this user is involved in
                gtHelper.alertInProgress = null;

                //set didSucceed flag to true
                gtHelper.didSucceed = true;

                //store this user configuration to the local storage
                gtHelper.storeUserSettings(context);

                //update the processes status to didVerified
                processingManager.updateStatus(DIDStatus.DIDVerified);

            }

            // This fires when a biometric is presented but not recognised. The prompt stays open,
            // so the user can retry and onAuthenticationSucceeded can still follow.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(con, "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });

        //build the prompt shown to the user when authenticating
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.bio_verifyTitle))
                .setSubtitle(getString(R.string.bio_verifySubtitle))
                .setNegativeButtonText(getString(R.string.bio_verifyNegative))
                .build();

    };

    //***********************************************************************************************************
    //************* setUpAnimation() ****************************************************************************

    //method sets up the various animations used by the screen
    private void setUpAnimation(){

        //load the animations from the asset folder
        aniInit.setAnimation("animation_init.json");
        // These names are loaded from the app's assets, so each file must exist there under
        // exactly this name.
        aniLoading.setAnimation("animation_load.json");
        aniSuccess.setAnimation("animation_tick.json");
        aniFail.setAnimation("animation_cross.json");

        //wire up listeners to each animation to respond to their lifecycle events
        aniInit.addAnimatorListener(this);
        // One listener serves all four animations and does not check which animation raised the
        // event. The flags and visibilities decide what happens next.
        aniLoading.addAnimatorListener(this);
        aniSuccess.addAnimatorListener(this);
        aniFail.addAnimatorListener(this);

        //configure the loading animation to loop indefinitely
        aniLoading.setRepeatCount(LottieDrawable.INFINITE);
        aniLoading.setRepeatMode(LottieDrawable.RESTART);

        //hide all animations apart from the initial animation
        aniFail.setVisibility(View.INVISIBLE);
        aniSuccess.setVisibility(View.INVISIBLE);
        aniLoading.setVisibility(View.INVISIBLE);
        // Only the initial animation plays at first. Its end reaches onAnimationEnd, which hands
        // over to the loading animation.
        aniInit.playAnimation();

    }

    //***********************************************************************************************************
    //************* setUpLastVehicle() **************************************************************************

    public void setUpLastVehicle(){

        // This is public and may be called again to refresh the panel. The panel is shown only
        // when lastVerifiedVehicleId matches a linked vehicle. Every linked entry needs a non-null
        // vehicleId because equals is called on it, and the first match wins if ids repeat.
        GTHelper gtHelper = GTHelper.getInstance();

        //if something is stored in this field
        if(gtHelper.userSettings.lastVerifiedVehicleId != null){

            //find the last verified vehicle among the user's linked vehicles
            GTVehicleLinkInfo vehicle = gtHelper.userSettings.vehicleInfoLinks
                    .stream()
                    .filter(vehicleInfo ->
                            vehicleInfo.vehicleId.equals(
                                    gtHelper.userSettings.lastVerifiedVehicleId))
                    .findFirst()
                    .orElse(null);

            //if the vehicle exists
            if(vehicle != null){

                //make the last vehicle panel visible
                conLastVehicle.setVisibility(View.VISIBLE);

                //set the labels
                txtModel.setText(vehicle.vehicleModel);
                txtMake.setText(vehicle.vehicleMake);
                txtReg.setText(vehicle.vehicleReg);

                //fetch the vehicle icon from the server
                VehicleManager vehicleManager = new VehicleManager();
                // The icon arrives asynchronously. The labels are already set, and the image is
                // filled in when the callback returns.
                vehicleManager.getVehicleIcon(new APIClient.ItemCallback<Bitmap>() {
                    @Override
                    public void onResult(Bitmap vehicleIcon) {
                        if(vehicleIcon != null){

                            Bitmap newIcon;

                            //try to scale the icon to 150x150
                            try{
                                // The icon is scaled to a fixed 150x150 whatever its aspect ratio,
                                // without bilinear filtering. A 300x200 source, for example, ends
                                // up squashed to a square.
                                newIcon = Bitmap.createScaledBitmap(vehicleIcon, 150,
                                        150, false);
                                imgCarIcon.setImageBitmap(newIcon);
                            }catch (Exception e){
                                Log.d("GET VEHICLE ICON ERROR", e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Log.d("GET VEHICLE ICON ERROR", message);
                    }
                }, vehicle.vehicleIcon);

            }else{
                // A stored id that is no longer among the linked vehicles is treated like no
                // stored id. INVISIBLE keeps the panel's layout space.
                conLastVehicle.setVisibility(View.INVISIBLE);
            }
        }else{
            //hide the last vehicle panel
            if(conLastVehicle != null){ conLastVehicle.setVisibility(View.INVISIBLE);}
        }

    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** updateLabel() ************************************************************************

    public void updateLabel(String labelUpdate){
        // A call made before onCreateView has found the label is kept, and onCreateView shows it.
        label = labelUpdate;
        if(txtStatus != null){
            txtStatus.setText(labelUpdate);
        }
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** setUpService() *****************************************************************************

    private void setUpService(){

        //if the service is not running
        if(!isMyServiceRunning(ProcessingService.class)) {
            // A running ProcessingService is not started twice. From API 26, getRunningServices
            // lists only this app's own services, which is enough for this check. A service
            // started with startForegroundService must call startForeground shortly after
            // starting, or the system stops it.
            Intent intent = new Intent(con, ProcessingService.class);

            //if opearting on an android 8 device or above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                //start a foreground service
                con.startForegroundService(intent);

            } else {
                //start a basic service
                con.startService(intent);
            }
        }
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** setUpIsVerifying() ****************************************************************

    public void setUpIsVerifying(){

        // Any exception is swallowed, so calling this before the views exist, or while detached
        // (where getString throws), has no effect.
        try{
            //make the button visible
            btnInVehicle.setVisibility(View.VISIBLE);
            txtDesc.setText(getString(R.string.txt_confirm));
        }catch (Exception e){
            //nothing
        }
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** onAnimationEnd() *****************************************************************

    @Override
    public void onAnimationEnd(Animator animation) {

        //if the screen is not requesting the success, failed or initialising animation
        if(!successAnimation && !failAnimation){

            //if the loading animation is not currently being shown
            if(!isChecking){

                //show the loading animation
                aniLoading.setVisibility(View.VISIBLE);
                // This branch is reached when no outcome is pending, normally at the end of the
                // initial animation. isChecking keeps a second end event from restarting loading
                // while it is already running.
                aniInit.setVisibility(View.INVISIBLE);
                aniLoading.playAnimation();

                //set the checking flag to true
                isChecking = true;
            }

            //if the animation being shown is the initialisation animation and the success
            //trigger has been raised
        }else if(aniInit.getVisibility() == View.VISIBLE && successAnimation){

            // The success flag was set while the initial animation was playing. Init becomes GONE,
            // so when the success animation ends the final branch runs and resets the screen.
            aniFail.setVisibility(View.INVISIBLE);
            aniSuccess.setVisibility(View.VISIBLE);
            aniLoading.setVisibility(View.INVISIBLE);
            aniInit.setVisibility(View.GONE);
            aniSuccess.playAnimation();

            //if the animation being shown is the initialisation animation and the fail
            //trigger has been raised
        }else if(aniInit.getVisibility() == View.VISIBLE && failAnimation){

            // This mirrors the success branch for a failure requested while the initial animation
            // was playing.
            aniFail.setVisibility(View.VISIBLE);
            aniSuccess.setVisibility(View.INVISIBLE);
            aniLoading.setVisibility(View.INVISIBLE);
            aniInit.setVisibility(View.GONE);
            aniFail.playAnimation();

        }else{

            //reset the screen animation to the initial state
            aniFail.setVisibility(View.INVISIBLE);
            // This branch is reached when a success or fail animation finishes while init is not
            // visible. Both flags are cleared and init replays, and its end starts loading again.
            aniSuccess.setVisibility(View.INVISIBLE);
            aniLoading.setVisibility(View.INVISIBLE);
            aniInit.setVisibility(View.VISIBLE);
            successAnimation = false;
            failAnimation = false;
            aniInit.playAnimation();

        }

    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** onAnimationRepeat() *****************************************************************

    @Override
    public void onAnimationRepeat(Animator animation) {

        //if the screen wants to refresh the animations
        if(refreshAnimation){
            // Only the loading animation repeats, so this runs once per loading cycle. A refresh
            // cancels loading and clears isChecking so that the next end of init restarts it.
            aniFail.setVisibility(View.INVISIBLE);
            aniSuccess.setVisibility(View.INVISIBLE);
            aniLoading.setVisibility(View.INVISIBLE);
            aniLoading.cancelAnimation();
            isChecking = false;

            //if the initialisation animation is hidden
            if(aniInit.getVisibility() == View.INVISIBLE){
                // refreshAnimation is cleared only here. If init is not INVISIBLE at this repeat,
                // the request stays pending for a later repeat.
                aniInit.setVisibility(View.VISIBLE);
                refreshAnimation = false;
                aniInit.playAnimation();
            }

            //if the success animation has been requested for playback
        }else if(successAnimation){
            // isChecking is cleared so that after this animation ends and init replays, loading
            // can start again. Init keeps its current visibility.
            isChecking = false;
            aniFail.setVisibility(View.INVISIBLE);
            aniSuccess.setVisibility(View.VISIBLE);
            aniLoading.setVisibility(View.INVISIBLE);
            aniSuccess.playAnimation();

            //if the fail animation has been selected to be played back
        }else if(failAnimation){
            isChecking = false;
            aniFail.setVisibility(View.VISIBLE);
            aniSuccess.setVisibility(View.INVISIBLE);
            aniLoading.setVisibility(View.INVISIBLE);
            aniFail.playAnimation();
        }
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** refreshAnimation() *****************************************************************

    public void refreshAnimation(){
        // This only sets a flag. It takes effect on the loading animation's next repeat.
        refreshAnimation = true;
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** successAnimation() *****************************************************************

    //sets the successful animation to be played
    public void successAnimation(){
        // This only sets a flag. It is acted on when init ends or loading repeats, and cleared
        // when the success animation itself ends.
        successAnimation = true;
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** failedAnimation() ****************************************************************

    //sets the failed animation to be played
    public void failedAnimation(){
        // This only sets a flag. It is acted on when init ends or loading repeats, and cleared
        // when the fail animation itself ends.
        failAnimation = true;
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** onAnimationStart() **************************************************************

    @Override
    public void onAnimationStart(Animator animation) {
        //currently empty but required by the animator
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** onAnimationCancel() *************************************************************

    @Override
    public void onAnimationCancel(Animator animation) {
        //currently empty but required by the animator
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //******************** onClick() ************************************************************************

    @Override
    public void onClick(View view) {

        // This listener is set only on btnInVehicle, but the id check keeps other views from
        // triggering verification.
        if(view.getId() == R.id.btn_inVehicle){

            //get an instance to the logging service manager
            LogManager logManager = new LogManager();

            //get reference to the processing manager instance which controls the ID process
            ProcessingManager processingManager =
                    ProcessingManager.getInstance();

            //get reference to the helper class instance
            GTHelper gtHelper = GTHelper.getInstance();

            // With biometrics, verification runs only from onAuthenticationSucceeded. Without
            // them, the click itself counts as the user's confirmation.
            if(gtHelper.canUseBiometrics){
                biometricPrompt.authenticate(promptInfo);
            }else{

                //log the user verification
                logManager.sendLog("... AUTHORISED BY USER");

                //reload the user settings and stop verifying
                gtHelper.checkRetrievedSettings(con);

                // These steps match onAuthenticationSucceeded step for step. alertInProgress must
                // be read before it is nulled, and settings are stored before the status becomes
                // DIDVerified.
                processingManager.stopVerifying();
                processingManager.sendLocalNotification(
                        getString(R.string.notif_verified_title),
                        getString(R.string.notif_verified_body));

                //delete any server side alerts
                DIDDeviceManager nearbyDeviceManager = new DIDDeviceManager();

                //if no alert has been set
                if(gtHelper.alertInProgress == null){
                    //delete the alert from this user
                    nearbyDeviceManager.deleteAlert(
                            "user",
                            gtHelper.userSettings.lastVehicleChecked);

                    //update the last verified vehicle Id this user has at this vehicle
                    gtHelper.userSettings.lastVerifiedVehicleId = gtHelper.userSettings.lastVehicleChecked;

                }else{

                    //delete the alert from this user
                    nearbyDeviceManager.deleteAlert(
                            "user",
                            gtHelper.alertInProgress.vehicleId);

                    //update the last verified vehicle Id this user has at this vehicle
                    gtHelper.userSettings.lastVerifiedVehicleId = gtHelper.alertInProgress.vehicleId;
                }

                //clear any alert that this user is involved in
                gtHelper.alertInProgress = null;

                //set didSucceed flag to true
                gtHelper.didSucceed = true;

                //store this user configuration to the local storage
                gtHelper.storeUserSettings(con);

                //update the processes status to didVerified
                processingManager.updateStatus(DIDStatus.DIDVerified);
            }

        }
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //*********** checkPermissions() *****************************************************************************

    protected void checkPermissions(){

        // Only permissions not yet granted are requested. Duplicate entries in the required list
        // are checked again each time.
        final List<String> missingPermissions = new ArrayList<String>();

        //check all required dangerous permissions
        for (final String permission : REQUIRED_SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(con, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {

            //request all missing permissions
            final String[] permissions = missingPermissions
                    .toArray(new String[missingPermissions.size()]);
            // The request goes through the activity, so its result reaches the activity's
            // onRequestPermissionsResult. This fragment's override receives it only if the
            // activity passes it on.
            ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            // When nothing is missing, the result handler is called directly with every entry
            // granted. That way the all-granted path and the request path end in the same handler,
            // and the two arrays have equal length.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.size()];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS
                    .toArray(new String[REQUIRED_SDK_PERMISSIONS.size()]), grantResults);

        }
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //********** checkBiometrics() ********************************************************************************

    private void checkBiometrics(){

        //get is device biometric capable
        int result = BiometricManager.from(con).canAuthenticate();

        // canAuthenticate returns BIOMETRIC_SUCCESS only when hardware is present and a biometric
        // is enrolled. The result is stored once per view creation, so enrolment changes made
        // later are seen only when the view is created again.
        GTHelper gtHelper = GTHelper.getInstance();

        //if biometrics are available
        if(result == BiometricManager.BIOMETRIC_SUCCESS) {

            //store this value for future
            gtHelper.canUseBiometrics = true;


        }else{
            gtHelper.canUseBiometrics = false;
        }
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //*********** onRequestPermissionsResult() *******************************************************************

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions,
                                           final @NonNull int[] grantResults) {

        //stop at the first permission that was not granted
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // grantResults is indexed by each permission's position, so it must be at least as
            // long as permissions.
            for (int index = permissions.length - 1; index >= 0; --index) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        }
    }

    //***********************************************************************************************************
    //*****************************************************************************************************
    //*********** isMyServiceRunning() ********************************************************************

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Integer.MAX_VALUE puts no cap on how many running services are returned.
        ActivityManager manager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);

        //for every service running
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            //if the name indicates that the verifying service is running
            if (serviceClass.getName().equals(service.service.getClassName())) {
                // The match is by fully qualified class name against each running service's
                // component.
                return true;
            }
        }
        return false;
    }

}
