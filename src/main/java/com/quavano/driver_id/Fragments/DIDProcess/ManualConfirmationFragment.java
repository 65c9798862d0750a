package com.quavano.driver_id.Fragments.DIDProcess;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quavano.driver_id.Managers.DIDDeviceManager;
import com.quavano.driver_id.Managers.ProcessingManager;
import com.quavano.driver_id.Model.Entities.DIDStatus;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;

public class ManualConfirmationFragment extends Fragment implements View.OnClickListener {

    /// UI Elements
    private Button btnVehicleSafe;
    private Button btnSOS;

    public ManualConfirmationFragment() {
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
        View view = inflater.inflate(R.layout.fragment_manual_confirmation, container, false);

        // Find Elements
        btnSOS = view.findViewById(R.id.btn_sos);
        btnVehicleSafe = view.findViewById(R.id.btn_safe);

        // Set Click Listener
        btnVehicleSafe.setOnClickListener(this);
        btnSOS.setOnClickListener(this);

        return view;
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_safe:
                onSafe();
                break;

            case R.id.btn_sos:
                onSOS();
                break;

            default:
                break;
        }
    }

    // Alert the user we need to report the issue
    private void onSOS() {

        // Alert Dialog
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the Call button acts; Cancel just closes the dialog and leaves the alert in
                // progress.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // ACTION_DIAL only opens the dialer with the number filled in and leaves
                    // placing the call to the user, so no call permission is needed here.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+440000000000", null));
                    startActivity(intent);
                    // This runs as soon as the dialer is launched, without waiting for any call
                    // outcome, so the alert is marked failed even if the user never dials.
                    reported();
                }
            }
        };

        // Instantiate Alert Dialog
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder
                .setMessage(getString(R.string.popup_report))
                .setTitle(getString(R.string.popup_reportTitle))
                .setPositiveButton("Call", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener)
                .show();
    }

    // Handle when the vehicle is safe
    private void onSafe() {

        // Variables so we can tidy up
        DIDDeviceManager didDeviceManager = new DIDDeviceManager();
        ProcessingManager processManager = ProcessingManager.getInstance();
        GTHelper gtHelper = GTHelper.getInstance();

        // Called before userSettings and alertInProgress are read below.
        gtHelper.checkRetrievedSettings(getContext());

        // The vehicle id is read from alertInProgress here and on the next line, before it is set
        // to null; moving the null assignment earlier would lose the id.
        didDeviceManager.deleteAlert("user", gtHelper.alertInProgress.vehicleId);

        gtHelper.userSettings.lastVerifiedVehicleId = gtHelper.alertInProgress.vehicleId;
        gtHelper.alertInProgress = null;
        gtHelper.didSucceed = true;
        // Runs after lastVerifiedVehicleId is updated so the stored settings include it.
        gtHelper.storeUserSettings(getContext());

        // The status changes last, after the alert is cleared and the flags are set.
        processManager.updateStatus(DIDStatus.DIDVerified);
    }

    // Report the issue
    private void reported() {
        DIDDeviceManager didDeviceManager = new DIDDeviceManager();
        ProcessingManager processManager = ProcessingManager.getInstance();
        GTHelper gtHelper = GTHelper.getInstance();

        didDeviceManager.manuallyReportAlert();
        gtHelper.alertInProgress = null;
        gtHelper.didFail = true;

        processManager.updateStatus(DIDStatus.DIDFailed);
    }
}
