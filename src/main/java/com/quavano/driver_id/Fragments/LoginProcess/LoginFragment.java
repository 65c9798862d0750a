/*
 * Signs a driver in, either from the email and password form or automatically from remembered
 * credentials, optionally gated by a biometric prompt, and then routes to the next screen.
 * Credentials from the form or from stored user settings pass through onLoginWithDetails into
 * UserLoginTask. The task's sign-in callback either calls logInSuccessful or sets errors on the
 * password field. logInSuccessful reads and updates the shared GTHelper singleton and its stored
 * userSettings, then picks one of Settings, LinkedVehicles, StandBy, LinkVehicleSelect or
 * TermsAndConditions. A progress HUD is shown when sign-in starts and is dismissed by the task and
 * by the callbacks.
 */
package com.quavano.driver_id.Fragments.LoginProcess;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Managers.DIDDeviceManager;
import com.quavano.driver_id.Managers.UserManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTDIDDevice;
import com.quavano.driver_id.Model.Entities.GTDIDDeviceVehicleLookup;
import com.quavano.driver_id.Model.Entities.GTSignInResponse;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.GTProgressHud;
import com.quavano.driver_id.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

public class LoginFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Request code passed with the permission request; the all-granted path in checkPermissions
     * reuses it.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private Context con;
    private Button btnRegister, btnLogin;
    private Switch swiBiometrics;
    private EditText edtEmail, edtPassword;
    private TextView txtForgottenPassword, txtTitle, txtGoBack;
    /**
     * Permissions checked on view creation. The three newer Bluetooth ones are appended only on
     * Android 12 (API level S) and above, where they exist. Entries are appended each time the
     * view is created.
     */
    private List<String> REQUIRED_SDK_PERMISSIONS = new ArrayList<>();
    /**
     * True when stored vehicle links exist at view creation. It retitles the screen, shows the
     * go-back link and, after sign-in, sends the user to LinkedVehicles instead of the first-login
     * flow.
     */
    private Boolean vehicleSettingsLogin = false;
    /**
     * When true, a successful or already active sign-in goes to Settings. Nothing in this class
     * assigns it, so it must be set before the view is created for onCreateView to honour it.
     */
    public Boolean settingsLogin = false;

    private Executor executor;
    /**
     * Created by setUpBiometrics and used right after it in onCreateView; it is null until
     * setUpBiometrics runs.
     */
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    /**
     * The sign-in task currently running; reset to null when the task finishes or is cancelled.
     */
    private UserLoginTask authTask = null;
    /**
     * One HUD shared by every sign-in path, so dismissHUD can hide it from any callback.
     */
    private SVProgressHUD progressHUD = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.ACCESS_FINE_LOCATION);
        REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.BLUETOOTH_ADMIN);
        REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.BLUETOOTH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.BLUETOOTH_CONNECT);
            REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            REQUIRED_SDK_PERMISSIONS.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        btnRegister = rootView.findViewById(R.id.btn_register);
        btnLogin = rootView.findViewById(R.id.btn_logIn);
        edtEmail = rootView.findViewById(R.id.edt_emailAddress);
        edtPassword = rootView.findViewById(R.id.edt_password);
        swiBiometrics = rootView.findViewById(R.id.swi_biometrics);
        txtTitle = rootView.findViewById(R.id.txt_title);
        txtGoBack = rootView.findViewById(R.id.txt_goBack);
        txtForgottenPassword = rootView.findViewById(R.id.txt_passwordReset);

        btnRegister.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        txtGoBack.setOnClickListener(this);
        txtForgottenPassword.setOnClickListener(this);
        edtPassword.setOnEditorActionListener(this);
        // Cached context used for the HUD, dialogs, toasts and settings storage. It must be set
        // before checkPermissions and checkBiometrics, which both read it.
        con = this.getContext();

        progressHUD = new SVProgressHUD(con);
        checkPermissions();
        // Must run before the rememberMe branch below, which reads helper.canUseBiometrics.
        checkBiometrics();

        GTHelper helper = GTHelper.getInstance();
        // Clears the register flag, so a later tap on the reset link opens the plain
        // password-reset screen; only the register button sets it back to true.
        helper.isRegister = false;
        // Any stored vehicle link puts the screen in vehicle-settings mode; for example, two saved
        // links give a size of 2, so the flag is set.
        if (helper.userSettings.vehicleInfoLinks.size() > 0) {
            vehicleSettingsLogin = true;
            txtTitle.setText(R.string.txt_signInForChanges);
            txtGoBack.setVisibility(View.VISIBLE);
        }
        // An existing session skips the form and goes straight on: to Settings when settingsLogin
        // is set, else to LinkedVehicles.
        if (helper.isLoggedIn) {
            if(settingsLogin) {
                ((FragmentNavigationActivity) getActivity()).navigateTo("Settings");
            } else {
                ((FragmentNavigationActivity) getActivity()).navigateTo("LinkedVehicles");
            }
        } else if(helper.userSettings.rememberMe) {
            // With rememberMe set, the stored user name and password are reused. If biometrics are
            // available the prompt must succeed first; otherwise sign-in starts at once with no
            // user action.
            if(helper.canUseBiometrics) {
                // setUpBiometrics has to come before authenticate because it creates both
                // biometricPrompt and promptInfo.
                setUpBiometrics(helper.userSettings.userName, helper.userSettings.password, helper.userSettings.rememberMe);
                biometricPrompt.authenticate(promptInfo);
            } else {
                onLoginWithDetails(helper.userSettings.userName, helper.userSettings.password, helper.userSettings.rememberMe);
            }
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This case has no break, so after setting the flag it falls through into the
            // reset-link case and shares its navigation.
            case R.id.btn_register:
                // Registration goes through the password reset flow
                GTHelper.getInstance().isRegister = true;
            case R.id.txt_passwordReset:
                ((FragmentNavigationActivity) getActivity()).navigateTo("PasswordResetPart1");
                break;
            case R.id.btn_logIn:
                onLogin();
                break;
            case R.id.txt_goBack:
                // The back link only acts in vehicle-settings mode, where it returns to StandBy;
                // otherwise the tap does nothing.
                if(vehicleSettingsLogin) {
                    ((FragmentNavigationActivity) getActivity()).navigateTo("StandBy");
                }
                break;
        }
    }

    /**
     * Checks the password before the email, so with both fields empty only the password error
     * shows. The biometrics switch state becomes the rememberMe flag.
     */
    private void onLogin() {
        if (TextUtils.isEmpty(edtPassword.getText().toString())) {
            edtPassword.setError(getString(R.string.error_noPassword));
            edtPassword.requestFocus();
        } else if (!isEmailValid(edtEmail.getText().toString())) {
            edtEmail.setError(getString(R.string.error_noEmail));
            edtEmail.requestFocus();
        } else {
            onLoginWithDetails(edtEmail.getText().toString(), edtPassword.getText().toString(), swiBiometrics.isChecked());
        }
    }
    /**
     * Shared entry for the form, biometric and remembered-credential paths. It drops focus from
     * both fields, shows the signing-in HUD and starts a fresh UserLoginTask, since an AsyncTask
     * can be executed only once.
     */
    private void onLoginWithDetails(String email, String password, boolean rememberMe) {
        edtPassword.clearFocus();
        edtEmail.clearFocus();
        progressHUD.showWithStatus(getContext().getString(R.string.popup_signingIn));
        authTask = new UserLoginTask(email, password, rememberMe);
        // The cast to Void selects the varargs form with a single null element.
        authTask.execute((Void)null);
    }

    /**
     * Runs from the sign-in callback after a non-null response. It refreshes settings through
     * checkRetrievedSettings before comparing the stored clientId with the helper's current one.
     */
    private void logInSuccessful() {
        GTHelper helper = GTHelper.getInstance();
        helper.checkRetrievedSettings(con);
        // A previous sign-in under a different client needs confirmation first. For example, a
        // stored clientId A, helper.clientId B and hasLoggedIn true show the account-change
        // dialog.
        if(helper.userSettings.hasLoggedIn && !helper.userSettings.clientId.equals(helper.clientId)) {
            DialogInterface.OnClickListener tryAgain = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Continue adopts the new client id in settings, then informs the
                            // server. Only on success is the session marked active, the user
                            // routed and the old vehicle links cleared and saved.
                            DIDDeviceManager manager = new DIDDeviceManager();
                            helper.userSettings.clientId = helper.clientId;
                            manager.updateNewClientLogin(new APIClient.ItemCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean item) {
                                    helper.isLoggedIn = true;
                                    dismissHUD();
                                    if(settingsLogin) {
                                        ((FragmentNavigationActivity) getActivity()).navigateTo("Settings");
                                    } else {
                                        ((FragmentNavigationActivity) getActivity()).navigateTo("LinkedVehicles");
                                    }
                                    helper.userSettings.vehicleInfoLinks.clear();
                                    helper.storeUserSettings(con);
                                }
                                @Override
                                public void onError(String message) {
                                    dismissHUD();
                                    new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_accountChange));
                                }
                            });
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel turns off rememberMe and saves it, so the next view creation
                            // does not sign in automatically with the stored credentials.
                            helper.userSettings.rememberMe = false;
                            helper.storeUserSettings(con);
                            break;
                    }
                }
            };
            // One listener serves both buttons and tells them apart by the which value.
            AlertDialog.Builder builder = new AlertDialog.Builder(con).setMessage(getString(R.string.popup_accountChange)).setTitle(getString(R.string.popup_accountChangeTitle))
                    .setPositiveButton("Continue", tryAgain).setNegativeButton("Cancel", tryAgain);
            builder.show();
        } else {
            // Same client or first ever sign-in: the session is marked active and the route
            // depends on the mode.
            helper.isLoggedIn = true;
            if(settingsLogin) {
                dismissHUD();
                ((FragmentNavigationActivity) getActivity()).navigateTo("Settings");
            } else if(vehicleSettingsLogin) {
                dismissHUD();
                ((FragmentNavigationActivity) getActivity()).navigateTo("LinkedVehicles");
            } else {
                dismissHUD();
                // First-login path: records that a login happened and under which client, and
                // saves this before any network lookup.
                helper.userSettings.hasLoggedIn = true;
                helper.userSettings.clientId = helper.clientId;
                helper.storeUserSettings(con);
                final DIDDeviceManager deviceManager = new DIDDeviceManager();
                try{
                    // With no stored vehicle links, a known hardware id lets the server's device
                    // record restore state. Without one, the user goes straight to vehicle
                    // selection or terms.
                    if (helper.userSettings.vehicleInfoLinks == null || helper.userSettings.vehicleInfoLinks.size() == 0) {
                        if(helper.localDeviceId != null && !helper.localDeviceId.equals("")) {
                            deviceManager.getDeviceForHardwareId(helper.localDeviceId, new APIClient.ItemCallback<GTDIDDevice>() {
                                @Override
                                public void onResult(GTDIDDevice item) {
                                    if (item != null) {
                                        // The server's device id is kept and the push token
                                        // refreshed whether or not the device belongs to this
                                        // client.
                                        helper.userSettings.didDeviceId = item.didDeviceId;
                                        updateFirebaseToken(item.pushNotificationId);
                                        // Same client: terms count as accepted and the vehicle
                                        // links are fetched in the background, while the user goes
                                        // to StandBy at once without waiting for them.
                                        if(helper.userSettings.clientId.equals(item.clientId)) {
                                            helper.userSettings.hasAcceptedTerms = true;
                                            deviceManager.getDeviceVehicleLinks(item.didDeviceId, new APIClient.ItemCallback<List<GTDIDDeviceVehicleLookup>>() {
                                                @Override
                                                public void onResult(List<GTDIDDeviceVehicleLookup> list) {
                                                    // Each lookup becomes a new GTVehicleLinkInfo with
                                                    // an empty Bluetooth device list and is appended to
                                                    // the stored links, which are saved once after the
                                                    // loop.
                                                    for (GTDIDDeviceVehicleLookup vehicleLookup : list) {
                                                        GTVehicleLinkInfo linkInfo = new GTVehicleLinkInfo();
                                                        linkInfo.vehicleId = vehicleLookup.vehicleId;
                                                        linkInfo.vehicleIcon = vehicleLookup.icon;
                                                        linkInfo.vehicleName = vehicleLookup.name;
                                                        linkInfo.vehicleMake = vehicleLookup.make;
                                                        linkInfo.vehicleModel = vehicleLookup.model;
                                                        linkInfo.vehicleReg = vehicleLookup.registrationNumber;
                                                        linkInfo.isManual = vehicleLookup.isManual;
                                                        linkInfo.isSilent = vehicleLookup.isSilent;
                                                        linkInfo.linkedBluetoothDevices = new ArrayList<>();
                                                        helper.userSettings.vehicleInfoLinks.add(linkInfo);
                                                    }
                                                    helper.storeUserSettings(con);
                                                }

                                                // A failed link fetch leaves the stored links as
                                                // they were.
                                                @Override
                                                public void onError(String message) {
                                                }
                                            });
                                            ((FragmentNavigationActivity) getActivity()).navigateTo("StandBy");
                                        } else {
                                            // The device is registered to another client, so the
                                            // server is told of the new client login. The user
                                            // reaches first-login routing whether that call
                                            // succeeds or fails, and stored links are cleared only
                                            // on success.
                                            deviceManager.updateNewClientLogin(new APIClient.ItemCallback<Boolean>() {
                                                @Override
                                                public void onResult(Boolean item) {
                                                    helper.isLoggedIn = true;
                                                    navigateFirstLogin();
                                                    helper.userSettings.vehicleInfoLinks.clear();
                                                    helper.storeUserSettings(con);
                                                }
                                                @Override
                                                public void onError(String message) {
                                                    navigateFirstLogin();
                                                }
                                            });
                                        }
                                    } else {
                                        // No device record on the server falls back to first-login
                                        // routing.
                                        navigateFirstLogin();
                                    }
                                }
                                @Override
                                public void onError(String message) {
                                    navigateFirstLogin();
                                }
                            });
                        } else {
                            if (helper.userSettings.hasAcceptedTerms) {
                                ((FragmentNavigationActivity) getActivity()).navigateTo("LinkVehicleSelect");
                            } else {
                                ((FragmentNavigationActivity) getActivity()).navigateTo("TermsAndConditions");
                            }
                        }
                    } else {
                        if (helper.userSettings.hasAcceptedTerms) {
                            ((FragmentNavigationActivity) getActivity()).navigateTo("LinkVehicleSelect");
                        } else {
                            ((FragmentNavigationActivity) getActivity()).navigateTo("TermsAndConditions");
                        }
                    }
                } catch (Exception e) {
                    // Any exception while starting the lookups also ends in first-login routing.
                    navigateFirstLogin();
                }
            }
        }
    }
    /**
     * Sends the push id from the server's device record together with the token held in local
     * settings. Both callbacks are empty, so the outcome does not affect sign-in.
     */
    private void updateFirebaseToken(String oldToken) {
        GTHelper helper = GTHelper.getInstance();
        DIDDeviceManager manager = new DIDDeviceManager();
        manager.updateFirebaseToken(new APIClient.ItemCallback<Boolean>() {
            @Override
            public void onResult(Boolean item) {
            }
            @Override
            public void onError(String message) {
            }
        }, oldToken, helper.userSettings.firebaseToken);
    }
    /**
     * Destination for a first sign-in: vehicle selection once terms are accepted, otherwise the
     * terms screen.
     */
    private void navigateFirstLogin() {
        if (GTHelper.getInstance().userSettings.hasAcceptedTerms) {
            ((FragmentNavigationActivity) getActivity()).navigateTo("LinkVehicleSelect");
        } else {
            ((FragmentNavigationActivity) getActivity()).navigateTo("TermsAndConditions");
        }
    }
    private void dismissHUD() {
        progressHUD.dismiss();
    }

    @Override
    public boolean onEditorAction(TextView v, int id, KeyEvent event) {
        // Action id 6 is the platform's Done action (EditorInfo.IME_ACTION_DONE). Pressing it
        // hides the keyboard and submits the form. Returning true consumes the action; other ids
        // get default handling.
        if (id == 6) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
            onLogin();
            return true;
        }
        return false;
    }

    /**
     * Starts sign-in from the task's worker thread. Every outcome is handled in the UserManager
     * callback, not through the task's return value.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mEmail;
        private final String mPassword;
        private final boolean mRememberMe;

        UserLoginTask(String email, String password, Boolean rememberMe) {
            mEmail = email;
            mPassword = password;
            mRememberMe = rememberMe;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                final UserManager manager = new UserManager();
                // A non-null response goes to logInSuccessful; a null response marks the password
                // field as failed.
                manager.signIn(mEmail, mPassword, mRememberMe, con, new APIClient.ItemCallback<GTSignInResponse>() {
                    @Override
                    public void onResult(GTSignInResponse item) {
                        if (item != null) {
                            logInSuccessful();
                        } else {
                            edtPassword.setError(getString(R.string.error_failedLogin));
                            edtPassword.requestFocus();
                        }
                    }
                    @Override
                    public void onError(String message) {
                        // Only the exact message "lockedout" selects the locked-out error; null or
                        // any other message shows the generic failure.
                        if(message != null && message.equals("lockedout")) {
                            edtPassword.setError(getString(R.string.error_lockedOut));
                            edtPassword.requestFocus();
                            dismissHUD();
                            // Clear the lockout error after a short delay
                            Handler lockoutErrorHandler = new Handler();
                            // A delay of 10000 ms keeps the locked-out error on the password field
                            // for ten seconds.
                            lockoutErrorHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    edtPassword.setError(null);
                                }
                            },10000);
                        } else {
                            // Guards getString, which needs the fragment to be attached to a
                            // context.
                            if(getContext() != null) {
                                edtPassword.setError(getString(R.string.error_failedLogin));
                                edtPassword.requestFocus();
                            }
                            dismissHUD();
                        }
                    }
                });
            } catch (Exception e) {
                // This runs on the task's worker thread, and the HUD belongs to the UI thread.
                new Handler(Looper.getMainLooper()).post(LoginFragment.this::dismissHUD);
                return false;
            }
            // doInBackground returns false on every path, and onPostExecute does not read the
            // value.
            return false;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread once doInBackground returns. It clears the task reference and
            // hides the HUD, whatever the sign-in callback has done by then.
            authTask = null;
            dismissHUD();
        }

        @Override
        protected void onCancelled() {
            // Same cleanup when the task is cancelled.
            authTask = null;
            dismissHUD();
        }
    }

    private boolean isEmailValid(String email) {
        // Accepts only strings matching the platform email pattern; empty input fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void checkBiometrics() {
        BiometricManager biometricManager = BiometricManager.from(con);
        int canUseBio = biometricManager.canAuthenticate();
        GTHelper helper = GTHelper.getInstance();
        // Only BIOMETRIC_SUCCESS enables biometrics; any other status, such as missing hardware or
        // nothing enrolled, disables it. The result is kept on the shared helper for the auto
        // sign-in branch.
        if(canUseBio == BiometricManager.BIOMETRIC_SUCCESS) {
            helper.canUseBiometrics = true;
        } else {
            helper.canUseBiometrics = false;
        }
    }

    private void setUpBiometrics(final String email, final String password, final boolean rememberMe) {
        // The main executor delivers the callbacks on the UI thread, where they show toasts and
        // start sign-in.
        executor = ContextCompat.getMainExecutor(con);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(con, "Authentication failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(con, "Authentication succeeded!", Toast.LENGTH_SHORT).show();
                onLoginWithDetails(email, password, rememberMe);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(con, "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });

        // The builder requires negative button text because a device-credential fallback is not
        // enabled here.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.bio_title))
                .setSubtitle(getString(R.string.bio_subtitle))
                .setNegativeButtonText(getString(R.string.bio_negative))
                .build();
    }

    /**
     * Collects every required permission not yet granted and requests them together. If none is
     * missing, it calls onRequestPermissionsResult directly with every entry marked granted, so
     * that handler also receives the all-granted case.
     */
    protected void checkPermissions(){
        final List<String> missingPermissions = new ArrayList<>();
        for (final String permission : REQUIRED_SDK_PERMISSIONS) {
            final int result = ContextCompat.checkSelfPermission(con, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
            ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            // For example, with the four permissions of an older device, an array of four
            // PERMISSION_GRANTED values is built to pair with the four names.
            final int[] grantResults = new int[REQUIRED_SDK_PERMISSIONS.size()];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS, REQUIRED_SDK_PERMISSIONS.toArray(new String[REQUIRED_SDK_PERMISSIONS.size()]), grantResults);
        }
    }
}
