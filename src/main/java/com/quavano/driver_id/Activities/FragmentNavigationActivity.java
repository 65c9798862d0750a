/*
 * Hosts every screen of the app in one container and switches between them by a destination name.
 * navigateTo maps each name to a fragment class and sets which toolbar, back, next, refresh,
 * schedule and bottom-bar controls show. It then swaps the fragment into frm_content and records
 * it in currentFragment. Back, next, refresh and bottom-bar taps pick their next destination from
 * the class of currentFragment. A listener registered with ProcessingManager turns each D-iD
 * status change into navigation and a label on the stand-by screen, while GTHelper carries user
 * settings, the selected vehicle link and the schedule being edited between these methods.
 */
package com.quavano.driver_id.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quavano.driver_id.Fragments.DIDProcess.ManualConfirmationFragment;
import com.quavano.driver_id.Fragments.LinkProcess.LinkBluetoothFragment;
import com.quavano.driver_id.Fragments.LinkProcess.LinkModeSelectFragment;
import com.quavano.driver_id.Fragments.LinkProcess.LinkVehicleSelectFragment;
import com.quavano.driver_id.Fragments.LoginProcess.LoginFragment;
import com.quavano.driver_id.Fragments.LoginProcess.ResetPasswordStep1Fragment;
import com.quavano.driver_id.Fragments.LoginProcess.ResetPasswordStep2Fragment;
import com.quavano.driver_id.Fragments.LoginProcess.TermsAndConditionsFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.CreateScheduleFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.CurrentSchedulesFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.LinkedVehicleInfoFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.LinkedVehiclesFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.ServiceModeFragment;
import com.quavano.driver_id.Fragments.SettingsProcess.SettingsFragment;
import com.quavano.driver_id.Fragments.StandByFragment;
import com.quavano.driver_id.Managers.ColorManager;
import com.quavano.driver_id.Managers.ProcessingManager;
import com.quavano.driver_id.Managers.ScheduledDiDInactiveManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.DIDStatus;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.GTProgressHud;
import com.quavano.driver_id.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

//D-iD activity that manages fragment navigation throughout the app
public class FragmentNavigationActivity extends AppCompatActivity implements View.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Container whose single child navigateTo replaces with each new screen.
     */
    public FrameLayout frmContent;
    /**
     * Platform Toolbar rather than the AppCompat one; this class only shows or hides it per
     * destination.
     */
    private Toolbar tlbNavBar;
    private LinearLayout linBack;
    private TextView txtTitle;
    private TextView txtNext;

    /**
     * Bottom bar whose three items are read by position in onCreate: 0 verify, 1 vehicles, 2
     * settings.
     */
    private BottomNavigationView navBottomView;
    private ImageView imgRefresh;
    private ImageView imgCreateSchedule;
    /**
     * Every named destination in navigateTo hides this icon, so only showScheduleDelete makes it
     * visible.
     */
    private ImageView imgDeleteScehdule;

    /**
     * Kept so navigateTo can check the matching tab itself, since onNavigationItemSelected returns
     * false and the view then leaves the tapped item unchecked.
     */
    private MenuItem itemVerify;
    private MenuItem itemVehicles;
    private MenuItem itemSettings;

    /**
     * Set by navigateTo; back, next, refresh and the status listener all branch on its class, so
     * it must be assigned before any of them runs.
     */
    public Fragment currentFragment;
    /**
     * True only while the settings tab is navigating to Login; copied into
     * LoginFragment.settingsLogin, then cleared.
     */
    private boolean goToSettings = false;

    //region initialisation
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_navigation);

        frmContent = findViewById(R.id.frm_content);
        tlbNavBar = findViewById(R.id.tlb_main);
        txtTitle = findViewById(R.id.txt_title);
        txtNext = findViewById(R.id.txt_next);
        linBack = findViewById(R.id.lin_back);
        navBottomView = findViewById(R.id.nav_bottomNav);
        imgRefresh = findViewById(R.id.img_refresh);
        imgCreateSchedule = findViewById(R.id.img_createSchedule);
        imgDeleteScehdule = findViewById(R.id.img_deleteSchedule);

        // Labels show on every item, not only the selected one.
        navBottomView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        navBottomView.setOnNavigationItemSelectedListener(this);

        // Menu order in the layout decides these; reordering the menu would make navigateTo check
        // the wrong tab.
        itemVerify = navBottomView.getMenu().getItem(0);
        itemVehicles = navBottomView.getMenu().getItem(1);
        itemSettings = navBottomView.getMenu().getItem(2);

        txtNext.setOnClickListener(this);
        linBack.setOnClickListener(this);
        imgCreateSchedule.setOnClickListener(this);
        imgDeleteScehdule.setOnClickListener(this);
        imgRefresh.setOnClickListener(this);

        // Order matters: setUpFragment assigns currentFragment before the listener that
        // dereferences it is registered, and because onCreate runs on the UI thread, navigateTo
        // executes at once rather than being posted.
        setUpColors();
        setUpFragment();
        setUpDIDStatusChangeListener();
        GTHelper.getInstance().onOpen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ending the activity marks the user logged out and unregisters the listener, so the
        // manager stops calling into this destroyed activity and its fragments.
        GTHelper gtHelper = GTHelper.getInstance();
        gtHelper.isLoggedIn = false;
        gtHelper.onClose();
        ProcessingManager.getInstance().removeStatusChangedListener(didStatusChangeListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        //check coming back from notification
        Intent intent = getIntent();
        // Only the extra set to true counts; a launch without it, or with false, skips the status
        // refresh.
        if (intent.hasExtra("fromNotification") && intent.getBooleanExtra("fromNotification", false)) {
            intent.removeExtra("fromNotification"); //consume so only handled once
            ProcessingManager processingManager = ProcessingManager.getInstance();
            // The same request-and-check pair that onRefresh issues, run here when the app is
            // opened from a notification.
            processingManager.updateStatus(DIDStatus.DIDRequestServerDIDs);
            processingManager.checkForDIDAlerts();
        }
    }

    private void setUpFragment() {
        GTHelper gtHelper = GTHelper.getInstance();
        // An empty vehicle link list starts at Login; one or more links start at stand-by.
        if (gtHelper.userSettings.vehicleInfoLinks.size() == 0) navigateTo("Login");
        else navigateTo("StandBy");
    }

    private void setUpColors() {
        ColorManager colourManager = ColorManager.getInstance();
        // Tab label styles come from ColorManager instead of the layout.
        navBottomView.setItemTextAppearanceActive(colourManager.getActiveTextModeColour());
        navBottomView.setItemTextAppearanceInactive(colourManager.getInactiveTextModeColour());
    }

    /**
     * Kept in a field so onDestroy removes the same instance that was added.
     */
    private ProcessingManager.StatusChangeListener didStatusChangeListener;

    /**
     * Builds the listener that maps status changes to screens and labels; it reads
     * ProcessingManager.didStatus at call time rather than receiving the status as an argument.
     */
    private void setUpDIDStatusChangeListener() {
        didStatusChangeListener = new ProcessingManager.StatusChangeListener() {
            @Override
            public void onDIDStatusChange() {
                boolean isOnStandByScreen = false;
                // Exact class match, so a subclass of StandByFragment would not count as stand-by.
                if (currentFragment.getClass() == StandByFragment.class) isOnStandByScreen = true;

                // Labels reach the screen only when stand-by is already showing, unless a case
                // below overrides this flag.
                boolean allowLabelUpdate = isOnStandByScreen;
                // Stays empty for any status that has no case below.
                String lblLabel = "";
                ProcessingManager processingManager = ProcessingManager.getInstance();
                switch (processingManager.didStatus) {
                    case DIDInitialisation:
                        lblLabel = "Initialising...";
                        break;
                    case DIDNoNetworkConnection:
                        lblLabel = "DIDNoNetworkConnection";
                        break;
                    case DIDWakeup:
                        lblLabel = "Initialising From Background";
                        break;
                    case DIDReady:
                        lblLabel = "D-iD is Primed and Ready";
                        break;
                    case DIDManualConfirmation:
                        // The screen leaves stand-by here, so the label update is switched off.
                        navigateTo("ManualConfirmation");
                        allowLabelUpdate = false;
                        lblLabel = "D-iD Manual Confirmation";
                        break;
                    case DIDRequestingServerDIDs:
                        lblLabel = "D-iD is Checking Status";
                        break;
                    case DIDVerifying:
                        // Off stand-by nothing happens and the label stays empty; allowLabelUpdate
                        // is false there anyway.
                        if (isOnStandByScreen) {
                            ((StandByFragment) currentFragment).setUpIsVerifying();
                            lblLabel = "D-iD is Verifying";
                        }
                        break;
                    case DIDVerified:
                        // The status goes back to DIDReady, then stand-by is shown with the
                        // result.
                        processingManager.updateStatus(DIDStatus.DIDReady);
                        navigateTo("StandBy");
                        // Forced on so the result is shown even when verification finished on
                        // another screen; the label update below runs after navigateTo has made
                        // currentFragment the new StandByFragment.
                        allowLabelUpdate = true;
                        lblLabel = "D-iD Verified";
                        break;
                    case DIDFailed:
                        // Same reset and navigation as DIDVerified, but the label shows only if
                        // stand-by was already up, because allowLabelUpdate keeps its starting
                        // value here.
                        processingManager.updateStatus(DIDStatus.DIDReady);

                        navigateTo("StandBy");
                        lblLabel = "D-iD has Failed Verification";
                        break;
                    case DIDJourneyEnd:
                        // Clears the last verified vehicle and saves the settings, so the stand-by
                        // screen's setUpLastVehicle reads the cleared value.
                        GTHelper gtHelper = GTHelper.getInstance();
                        gtHelper.checkRetrievedSettings(getApplication());
                        gtHelper.userSettings.lastVerifiedVehicleId = null;
                        gtHelper.storeUserSettings(getApplication());
                        if (isOnStandByScreen) ((StandByFragment) currentFragment).setUpLastVehicle();
                        lblLabel = "D-iD is Re-Arming";
                        break;
                    case DIDGoToSleep:
                        lblLabel = "D-iD Background Processing Enabled";
                        break;
                    case DIDTerminate:
                        lblLabel = "DIDTerminate";
                        break;
                }
                // Queued behind navigateTo, so the label reaches the stand-by screen that it shows
                // even when the status changes off the UI thread.
                final String label = lblLabel;
                if (allowLabelUpdate)
                    runOnUiThread(() -> {
                        // Checked again inside the action because navigation queued earlier may
                        // have replaced stand-by by the time this runs.
                        if (currentFragment instanceof StandByFragment) ((StandByFragment) currentFragment).updateLabel(label);
                    });
            }
        };
        ProcessingManager processingManager = ProcessingManager.getInstance();
        // Earlier listeners are cleared first, so the manager holds just this activity's listener.
        processingManager.clearStatusChangedListeners();
        processingManager.addStatusChangeListener(didStatusChangeListener);
    }
    //endregion

    //region navigation
    public void navigateTo(final String destination) {
        // runOnUiThread lets status callbacks from other threads navigate; on the UI thread the
        // body runs immediately, before navigateTo returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Set only for AllVehicleService, which reuses ServiceModeFragment.
                boolean isAllVehicles = false;
                GTHelper gtHelper = GTHelper.getInstance();

                // Makes group 0 exclusive, so setChecked on one tab unchecks the others.
                navBottomView.getMenu().setGroupCheckable(0, true, true);
                Class fragmentClass = null;
                // Each case picks the fragment class and sets control visibility; a name with no
                // case leaves fragmentClass null, newInstance then throws into the catch, and the
                // screen and currentFragment stay as they were, though the group change above
                // still applies.
                switch (destination) {
                    case "Login":
                        fragmentClass = LoginFragment.class;
                        tlbNavBar.setVisibility(View.GONE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "PasswordResetPart1":
                        fragmentClass = ResetPasswordStep1Fragment.class;
                        tlbNavBar.setVisibility(View.GONE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "PasswordResetPart2":
                        fragmentClass = ResetPasswordStep2Fragment.class;
                        tlbNavBar.setVisibility(View.GONE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "TermsAndConditions":
                        fragmentClass = TermsAndConditionsFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        linBack.setVisibility(View.GONE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "LinkBluetoothSelect":
                        fragmentClass = LinkBluetoothFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.VISIBLE);
                        linBack.setVisibility(View.VISIBLE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "LinkModeSelect":
                        fragmentClass = LinkModeSelectFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        linBack.setVisibility(View.VISIBLE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "LinkVehicleSelect":
                        fragmentClass = LinkVehicleSelectFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        // The on-screen back, which onBackPressed would route to LinkedVehicles,
                        // is offered only once the user has logged in and has a D-iD device id.
                        if (!gtHelper.userSettings.hasLoggedIn || gtHelper.userSettings.didDeviceId == null)
                            linBack.setVisibility(View.GONE);
                        else linBack.setVisibility(View.VISIBLE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "StandBy":
                        fragmentClass = StandByFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        // INVISIBLE rather than GONE keeps the back control's space in the toolbar
                        // layout.
                        linBack.setVisibility(View.INVISIBLE);
                        navBottomView.setVisibility(View.VISIBLE);
                        imgRefresh.setVisibility(View.VISIBLE);
                        // Checks the verify tab; with the exclusive group this unchecks the other
                        // tabs.
                        itemVerify.setChecked(true);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "ServiceMode":
                        fragmentClass = ServiceModeFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        linBack.setVisibility(View.VISIBLE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "AllVehicleService":
                        fragmentClass = ServiceModeFragment.class;
                        // Copied into the fragment below; onBackPressed reads it to return to
                        // Settings instead of LinkedVehicleInfo.
                        isAllVehicles = true;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        linBack.setVisibility(View.VISIBLE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "LinkedVehicles":
                        fragmentClass = LinkedVehiclesFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        linBack.setVisibility(View.VISIBLE);
                        navBottomView.setVisibility(View.VISIBLE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        itemVehicles.setChecked(true);
                        break;
                    case "LinkedVehicleInfo":
                        fragmentClass = LinkedVehicleInfoFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        linBack.setVisibility(View.VISIBLE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "CurrentSchedules":
                        fragmentClass = CurrentSchedulesFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        linBack.setVisibility(View.VISIBLE);
                        navBottomView.setVisibility(View.VISIBLE);
                        imgRefresh.setVisibility(View.GONE);
                        // The only screen where the create icon shows; a tap goes through
                        // onNextPressed to CreateSchedule.
                        imgCreateSchedule.setVisibility(View.VISIBLE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "CreateSchedule":
                        fragmentClass = CreateScheduleFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        linBack.setVisibility(View.VISIBLE);
                        navBottomView.setVisibility(View.VISIBLE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "ManualConfirmation":
                        fragmentClass = ManualConfirmationFragment.class;
                        // The toolbar is hidden and onBackPressed has no case for
                        // ManualConfirmationFragment, so neither back route leaves this screen.
                        tlbNavBar.setVisibility(View.GONE);
                        txtNext.setVisibility(View.GONE);
                        linBack.setVisibility(View.GONE);
                        navBottomView.setVisibility(View.GONE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        break;
                    case "Settings":
                        fragmentClass = SettingsFragment.class;
                        tlbNavBar.setVisibility(View.VISIBLE);
                        txtNext.setVisibility(View.GONE);
                        linBack.setVisibility(View.GONE);
                        navBottomView.setVisibility(View.VISIBLE);
                        imgRefresh.setVisibility(View.GONE);
                        imgCreateSchedule.setVisibility(View.GONE);
                        imgDeleteScehdule.setVisibility(View.GONE);
                        itemSettings.setChecked(true);
                        break;
                }
                try {
                    // newInstance needs a public no-argument constructor in each fragment class.
                    Fragment fragment = (Fragment) fragmentClass.newInstance();
                    // Flags are set on the new instance before the transaction, so they are in
                    // place when the fragment is attached.
                    if (isAllVehicles) ((ServiceModeFragment) fragment).isAllVehicles = true;
                    if (destination.equals("Login"))
                        ((LoginFragment) fragment).settingsLogin = goToSettings;
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                    transaction.replace(R.id.frm_content, fragment);
                    // Allows committing after the activity's state has been saved, for example on
                    // a status change while in the background, at the cost that the change can be
                    // lost if that state is restored.
                    transaction.commitAllowingStateLoss();

                    // Assigned as soon as the transaction is queued, before the manager attaches
                    // the fragment, so routing sees the new screen straight away.
                    currentFragment = fragment;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * True shows the delete icon and false hides it; the next navigateTo hides it again.
     */
    public void showScheduleDelete(boolean show) {
        imgDeleteScehdule.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Create-schedule and next share onNextPressed, which picks the target from the current
        // screen; from CurrentSchedulesFragment both lead to CreateSchedule.
        switch (v.getId()) {
            case R.id.img_createSchedule:
            case R.id.txt_next:
                onNextPressed();
                break;
            case R.id.img_deleteSchedule:
                deleteSchedule();
                break;
            case R.id.lin_back:
                onBackPressed();
                break;
            case R.id.img_refresh:
                onRefresh();
                break;
        }
    }

    public void deleteSchedule() {
        final GTHelper gtHelper = GTHelper.getInstance();
        final GTProgressHud progressHud = new GTProgressHud(this);

        // With no schedule selected, the error is shown and the screen steps back without asking.
        if (gtHelper.scheduleToEdit == null) {
            progressHud.showErrorWithStatus(getString(R.string.error_deleteSchedule));
            onBackPressed();
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel does no work; the dialog closes itself on either button.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ScheduledDiDInactiveManager scheduledManager = new ScheduledDiDInactiveManager();
                            progressHud.showWithStatus(getString(R.string.txt_deletingSchedule));
                            // Deletes using the schedule's id and the selected vehicle link's
                            // vehicle id, both read from GTHelper when Yes is tapped.
                            scheduledManager.deleteScheduleDiDInactive(gtHelper.scheduleToEdit.id, gtHelper.vehicleLinkSelected.vehicleId, new APIClient.ItemCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean result) {
                                    // On success the screen steps back like the back control; from
                                    // CreateScheduleFragment that leads to CurrentSchedules.
                                    if (result) {
                                        // The progress HUD is dismissed first so the success or
                                        // error message replaces it.
                                        progressHud.dismissImmediately();
                                        progressHud.showSuccessWithStatus(getString(R.string.success_scheduleDeleted));
                                        onBackPressed();
                                    }
                                    else {
                                        progressHud.dismissImmediately();
                                        progressHud.showErrorWithStatus(getString(R.string.error_deleteSchedule));
                                    }
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    // An error callback ends the same way as a false result: HUD
                                    // closed, error shown, screen unchanged.
                                    progressHud.dismissImmediately();
                                    progressHud.showErrorWithStatus(getString(R.string.error_deleteSchedule));
                                }
                            });
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.popup_areYouSureDeleteSchedule)).setTitle(getString(R.string.popup_deleteSchedule))
                    .setPositiveButton(getString(R.string.txt_yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.txt_cancel), dialogClickListener).show();
        }
    }

    //endregion

    //region lifecycle
    private void onRefresh() {
        //rotate image
        if (currentFragment instanceof StandByFragment)
            ((StandByFragment) currentFragment).refreshAnimation();

        //retry
        ProcessingManager processingManager = ProcessingManager.getInstance();
        GTHelper gtHelper = GTHelper.getInstance();

        // A retry runs only when no alert is in progress; otherwise the tap only spins the icon on
        // stand-by.
        if (gtHelper.alertInProgress == null) {
            processingManager.updateStatus(DIDStatus.DIDRequestServerDIDs);
            processingManager.checkForDIDAlerts();
        }
    }

    @Override
    public void onBackPressed() {
        // Also handles the system back key: routing goes by the current fragment's simple class
        // name, so renaming a fragment class breaks its entry, and an unlisted screen such as
        // StandBy, Login or Settings does nothing because super is never called.
        switch (currentFragment.getClass().getSimpleName()) {
            case "ServiceModeFragment":
                // Entered through AllVehicleService, it returns to Settings; the per-vehicle
                // service mode returns to its vehicle info.
                if (((ServiceModeFragment) currentFragment).isAllVehicles) {
                    navigateTo("Settings");
                    return;
                }
                navigateTo("LinkedVehicleInfo");
                break;
            case "LinkedVehicleInfoFragment":
            // Viewing a linked vehicle and linking a new one both return to the vehicle list.
            case "LinkVehicleSelectFragment":
                navigateTo("LinkedVehicles");
                break;
            case "LinkedVehiclesFragment":
                navigateTo("StandBy");
                break;
            case "CreateScheduleFragment":
                navigateTo("CurrentSchedules");
                break;
            case "LinkBluetoothFragment":
                navigateTo("LinkVehicleSelect");
                break;
            case "LinkModeSelectFragment":
                navigateTo("LinkBluetoothSelect");
                break;
            case "CurrentSchedulesFragment":
                navigateTo("LinkedVehicleInfo");
                break;
            default:
                break;
        }
    }

    public void onNextPressed() {
        // Only these two screens have a next step; any other screen ignores the tap.
        switch (currentFragment.getClass().getSimpleName()) {
            case "LinkBluetoothFragment":
                navigateTo("LinkModeSelect");
                break;
            case "CurrentSchedulesFragment":
                navigateTo("CreateSchedule");
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The vehicles and settings tabs both go through Login first, and goToSettings tells
        // LoginFragment which one was chosen.
        switch (item.getItemId()) {
            case R.id.nav_verify:
                navigateTo("StandBy");
                break;
            case R.id.nav_vehicles:
                goToSettings = false;
                navigateTo("Login");
                break;
            case R.id.nav_settings:
                // This callback runs on the UI thread, so navigateTo builds the LoginFragment and
                // copies the true flag before the reset below.
                goToSettings = true;
                navigateTo("Login");
                goToSettings = false;
        }
        // False tells the view not to mark the tapped item; navigateTo checks the matching tab
        // itself, and a Login navigation changes no check.
        return false;
    }
    //endregion

    //region other
    public void setTitleBarText(String lblTitle) {
        txtTitle.setText(lblTitle);
    }
    //endregion
}
