package com.quavano.driver_id.Fragments.LinkProcess;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Managers.DIDDeviceManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTDIDDevice;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.GTProgressHud;
import com.quavano.driver_id.R;

import java.util.ArrayList;
import java.util.UUID;

public class LinkModeSelectFragment extends Fragment implements View.OnClickListener {

    ///< UI Elements
    private Button btnManualMode;
    private Button btnAutomaticMode;

    private Context con;

    public LinkModeSelectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Create the UI and find any UI elements we need to handle.
     * @param inflater The LayoutInflater we can use to get the UI.
     * @param container The Container that the UI resides in.
     * @param savedInstanceState The previously saved Activity State.
     * @return The View that displays the fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_link_mode_select, container, false);
        FragmentNavigationActivity activity = (FragmentNavigationActivity)getActivity();
        activity.setTitleBarText("Mode Selection");

        // Set up any UI Elements
        btnManualMode = view.findViewById(R.id.btn_manual);
        btnAutomaticMode = view.findViewById(R.id.btn_automatic);

        // Kept in a field because the request callbacks below use this context after the server
        // answers, instead of calling getContext() again.
        con = getContext();

        btnAutomaticMode.setOnClickListener(this);
        btnManualMode.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_automatic:
                finishLinkingVehicle(false);
                break;

            case R.id.btn_manual:
                finishLinkingVehicle(true);
                break;

            default:
                break;
        }
    }

    // Link the user's vehicle with the user's system
    private void finishLinkingVehicle(boolean isManual) {

        // Get the helper to get the selected vehicle
        GTHelper gtHelper = GTHelper.getInstance();
        gtHelper.checkRetrievedSettings(getContext());

        GTDIDDevice tmpDevice = new GTDIDDevice();
        GTVehicle selectedVehicle = gtHelper.vehicleToLink;

        // Check if we've already created one
        if (gtHelper.userSettings.didDeviceId != null) {
            tmpDevice.didDeviceId = gtHelper.userSettings.didDeviceId;
        } else {
            tmpDevice.didDeviceId = UUID.randomUUID().toString();
        }

        // Check we have a local device id
        if (gtHelper.localDeviceId == null || gtHelper.localDeviceId.equals("")) {
            gtHelper.localDeviceId = UUID.randomUUID().toString();
        }


        tmpDevice.clientId = gtHelper.clientId;
        tmpDevice.deviceType = "Android";
        tmpDevice.deviceModel = Build.MODEL;
        tmpDevice.pushNotificationId = gtHelper.userSettings.firebaseToken;
        tmpDevice.hardwareDeviceId = gtHelper.localDeviceId;

        // Looks up this app's own package. If the lookup fails, appVersion stays unset and linking
        // still goes ahead.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            tmpDevice.appVersion = version;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Create the device/vehicle link
        DIDDeviceManager didDeviceManager = new DIDDeviceManager();
        // The callback saves this object's id, so the id stored locally is the same one sent with
        // the link request.
        GTDIDDevice finalTmpDevice = tmpDevice;
        didDeviceManager.createDIDDeviceVehicleLink(tmpDevice, selectedVehicle, isManual, true, new APIClient.ItemCallback<GTDIDDevice>() {
            @Override
            public void onResult(GTDIDDevice result) {
                // A null result does nothing: settings are unchanged, no message is shown and the
                // screen stays.
                if (result != null) {
                    // Store the vehicle link and device id in the user settings
                    GTVehicleLinkInfo tmpLinkInfo = new GTVehicleLinkInfo();
                    tmpLinkInfo.vehicleId = selectedVehicle.getVehicleId();
                    tmpLinkInfo.vehicleIcon = selectedVehicle.getVehicleIconURL();
                    tmpLinkInfo.vehicleName = selectedVehicle.getName();
                    tmpLinkInfo.vehicleMake = selectedVehicle.getMake();
                    tmpLinkInfo.vehicleModel = selectedVehicle.getModel();
                    tmpLinkInfo.vehicleReg = selectedVehicle.getVehicleRegistration();
                    // Copies the list into a new one, so clearing bluetoothDevicesList below does
                    // not empty the devices stored with this link.
                    tmpLinkInfo.linkedBluetoothDevices = new ArrayList<>();
                    tmpLinkInfo.linkedBluetoothDevices.addAll(gtHelper.bluetoothDevicesList);
                    tmpLinkInfo.isManual = isManual;
                    tmpLinkInfo.isSilent = false;

                    gtHelper.userSettings.vehicleInfoLinks.add(tmpLinkInfo);
                    gtHelper.userSettings.didDeviceId = finalTmpDevice.didDeviceId;
                    // Saved only after both the new link and the device id are set, so they are
                    // stored together.
                    gtHelper.storeUserSettings(con);

                    // Reset any temporary vehicle data
                    gtHelper.bluetoothDevicesList.clear();

                    new GTProgressHud(con).showSuccessWithStatus(con.getString(R.string.success_linked));
                    // A user who has left this screen stays where they went.
                    if (isAdded()) ((FragmentNavigationActivity)getActivity()).navigateTo("StandBy");
                }
            }

            @Override
            public void onError(String error) {
                // On error nothing is stored, and the user stays here to pick a mode again.
                new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_linkIssue));
            }
        });
    }
}
