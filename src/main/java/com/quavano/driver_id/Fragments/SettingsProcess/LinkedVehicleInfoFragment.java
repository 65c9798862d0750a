/*
 * Shows and edits one vehicle link, the one held in GTHelper's vehicleLinkSelected: paired
 * Bluetooth devices, the manual or automatic verification mode, and the silent and armed switches.
 * onCreateView binds the views and runs the set-up methods, which load the current values into
 * them. Only after that are the listeners attached, so those first setChecked calls send nothing.
 * Each change writes the new value into linkInfo, sends it through VehicleManager, and on error
 * restores the old value and redraws it. On success the silence and armed paths also copy the
 * value into the stored link with the same vehicleId and save the settings.
 */
package com.quavano.driver_id.Fragments.SettingsProcess;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Adapters.LinkBluetoothRecyclerAdapter;
import com.quavano.driver_id.Managers.BTManager;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTBluetoothDevice;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.GTProgressHud;
import com.quavano.driver_id.R;

import java.util.ArrayList;

public class LinkedVehicleInfoFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    //Views
    private RecyclerView recBluetoothDevices;
    private TextView txtModeTitle;
    private TextView txtModeDesc;
    private Button btnSwitch;
    private Switch swiSilence;
    private Switch swiArmed;
    private ConstraintLayout conService;
    private ConstraintLayout conSchedule;
    private ConstraintLayout conArmed;

    //Adapters
    private LinkBluetoothRecyclerAdapter adaBluetoothAdapter;

    //class variables
    private ArrayList<GTBluetoothDevice> pairedDevices;
    private BluetoothAdapter bluetoothAdapter;
    private BTManager btManager;
    /**
     * Set true just before the Cancel path re-checks swiArmed, so the onCheckedChanged call that
     * setChecked causes lands in the else branch and sends no request.
     */
    private boolean isReset = false;
    /**
     * True from the moment a silence or armed request is sent until its callback runs; while it is
     * set, switch changes are not sent to the server.
     */
    private boolean isUpdating;

    /**
     * Edited in place by every toggle; the silence and armed success paths also copy the value
     * into the entry in userSettings.vehicleInfoLinks whose vehicleId matches.
     */
    private GTVehicleLinkInfo linkInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_linked_vehicle_info, container, false);


        linkInfo = GTHelper.getInstance().vehicleLinkSelected;

        // With no link selected, the screen goes back and returns the bare view before any view is
        // bound, so none of the set-up methods, which all read linkInfo, run.
        if (linkInfo == null) {
            ((FragmentNavigationActivity)getActivity()).onBackPressed();
            return view;
        }

        ((FragmentNavigationActivity)getActivity()).setTitleBarText(linkInfo.vehicleName != null ? linkInfo.vehicleName : "Vehicle Info");

        //Assign view properties
        recBluetoothDevices = view.findViewById(R.id.rec_bluetooth);
        btnSwitch = view.findViewById(R.id.btn_switch);
        txtModeTitle = view.findViewById(R.id.txt_modeTitle);
        txtModeDesc = view.findViewById(R.id.txt_modeDesc);
        swiSilence = view.findViewById(R.id.swi_silence);
        conService = view.findViewById(R.id.con_service);
        conArmed = view.findViewById(R.id.con_armed);
        conSchedule = view.findViewById(R.id.con_schedule);
        swiArmed = view.findViewById(R.id.swi_armed);

        //set up funcs
        setUpBluetoothDevices();
        setUpRecyclerAdapter();
        setUpModeDisplay();
        setUpSilenceSwitch();
        setUpInactiveSwitch();

        //Set up listeners
        btnSwitch.setOnClickListener(this);
        conService.setOnClickListener(this);
        conSchedule.setOnClickListener(this);
        swiSilence.setOnCheckedChangeListener(this);
        swiArmed.setOnCheckedChangeListener(this);

        return view;
    }


    //Set up related

    /**
     * Function to load the paired bluetooth devices when bluetooth is enabled
     */
    private void setUpBluetoothDevices() {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        btManager = new BTManager();

        // When Bluetooth is off, pairedDevices is not filled and stays null when the recycler
        // adapter is built.
        if (bluetoothAdapter.isEnabled()) {
            pairedDevices = btManager.getPairedDevices();
        }
    }

    /**
     * Function to set the Paired bluetooth device recycler adapter
     */
    private void setUpRecyclerAdapter() {
        recBluetoothDevices.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // The adapter also receives linkInfo, so it has the selected link alongside the device
        // list.
        adaBluetoothAdapter = new LinkBluetoothRecyclerAdapter(getContext(), pairedDevices, linkInfo);

        recBluetoothDevices.setAdapter(adaBluetoothAdapter);
    }

    /**
     * Function to setup mode display properties
     */
    private void setUpModeDisplay()
    {
        // Also called after a successful mode change, to redraw the labels from the new isManual.
        if (linkInfo.isManual)
        {
            txtModeTitle.setText(R.string.txt_manualVerificationTitle);
            txtModeDesc.setText(R.string.txt_manualModeDescription);
            btnSwitch.setText(R.string.btn_switchAutomatic);
        }
        else
        {
            txtModeTitle.setText(R.string.txt_automaticVerificationTitle);
            txtModeDesc.setText(R.string.txt_automaticModeDescription);
            btnSwitch.setText(R.string.btn_switchManual);
        }
    }

    /**
     * Function to set the inactive switch state
     */
    private void setUpInactiveSwitch()
    {
        // The armed switch shows the inverse of isInactive: checked means the link is active.
        swiArmed.setChecked(!linkInfo.isInactive);
    }

    /**
     * Function to set up the silent mode switch
     */
    private void setUpSilenceSwitch()
    {
        swiSilence.setChecked(linkInfo.isSilent);
    }

    //Listener related

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            // Asks for confirmation first; both dialog buttons share one listener and only the
            // positive button acts.
            case R.id.btn_switch:
                final VehicleManager vehicleManager = new VehicleManager();
                final Context con = getContext();
                DialogInterface.OnClickListener o  = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            // Flipped before the request so the server receives the new mode;
                            // onError flips it back.
                            linkInfo.isManual = !linkInfo.isManual;
                            vehicleManager.updateVehicleDIDMode(linkInfo.vehicleId, linkInfo.isManual, new APIClient.ItemCallback<String>() {
                                @Override
                                public void onResult(String result) {
                                    setUpModeDisplay();
                                    GTHelper helper = GTHelper.getInstance();
                                    // Settings are reloaded and saved, but no stored link entry is
                                    // edited here.
                                    helper.checkRetrievedSettings(getContext());
                                    helper.storeUserSettings(getContext());

                                    // Uses the context captured before the dialog opened rather
                                    // than calling getContext() again.
                                    new GTProgressHud(con).showSuccessWithStatus(con.getString(R.string.success_modeUpdate));
                                }

                                @Override
                                public void onError(String message) {
                                    linkInfo.isManual = !linkInfo.isManual;
                                    new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_modeUpdateIssue));
                                }
                            });

                        }
                    }
                };

                // The prompt names the mode being switched to: a manual link is asked about going
                // automatic, and the reverse.
                String message = linkInfo.isManual ? con.getString(R.string.popup_youSureAutomatic) : con.getString(R.string.popup_youSureManual);

                new AlertDialog.Builder(getContext())
                        .setMessage(message)
                        .setTitle(con.getString(R.string.popup_youSureTitle))
                        .setPositiveButton("Yes", o)
                        .setNegativeButton("Cancel", o)
                        .show();
                break;

            case R.id.con_schedule:
                ((FragmentNavigationActivity) getActivity()).navigateTo("CurrentSchedules");
                break;

            case R.id.con_service:
                ((FragmentNavigationActivity)getActivity()).navigateTo("ServiceMode");
                break;


            default:
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        switch (compoundButton.getId())
        {
            case R.id.swi_silence:

                // Each change flips isSilent rather than reading b, so the field and the switch
                // stay in step only because setUpSilenceSwitch loaded the switch from it.
                if (!isUpdating)
                {
                    toggleSilence();
                }
                else
                {
                    // A change made while a request is pending is not sent, so the switch goes
                    // back to the value being sent.
                    setUpSilenceSwitch();
                }

                break;
            case R.id.swi_armed:

                // Skips sending while a request is pending, or when this call came from the Cancel
                // path re-checking the switch; in both cases isReset is cleared below.
                if (!isUpdating && !isReset)
                {

                    // Turning the switch off asks for confirmation first, while turning it on
                    // sends the change at once.
                    if (!swiArmed.isChecked())
                    {
                        final Context con = getContext();
                        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // toggleActive reads the switch, which is already
                                        // unchecked, so isInactive becomes true.
                                        toggleActive();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Must come before setChecked(true), because that call
                                        // runs onCheckedChanged again, and the flag sends it to
                                        // the else branch, which clears it.
                                        isReset = true;
                                        swiArmed.setChecked(true);
                                        linkInfo.isInactive = false;
                                        break;
                                }
                            }
                        };
                        new AlertDialog.Builder(con)
                                .setMessage(con.getString(R.string.popup_areYouSureDisable))
                                .setTitle(con.getString(R.string.popup_disableDid))
                                .setPositiveButton(con.getString(R.string.txt_yes), o)
                                .setNegativeButton(con.getString(R.string.txt_cancel), o)
                                // Back or a tap outside cancels as the Cancel button does.
                                .setOnCancelListener(dialog -> o.onClick(dialog, DialogInterface.BUTTON_NEGATIVE)).show();


                    }
                    else
                    {
                        toggleActive();
                    }


                }
                else
                {
                    // Clears the flag set by the Cancel path; a change made while a request is
                    // pending also lands here and is not sent.
                    isReset = false;
                }




                break;


            default:
                break;
        }

    }


    /**
     * Method to handle update of inactive mode
     */
    private void toggleActive()
    {
        final Context con = getContext();
        VehicleManager vehicleManager = new VehicleManager();
        // Taken from the switch rather than flipped, so the value sent matches what the user sees.
        linkInfo.isInactive = !swiArmed.isChecked();
        isUpdating = true;
        vehicleManager.updateVehicleIsInActive(linkInfo.vehicleId, linkInfo.isInactive, new APIClient.ItemCallback<String>() {
            @Override
            public void onResult(String result) {
                GTHelper helper = GTHelper.getInstance();
                helper.checkRetrievedSettings(con);
                // Looks up the stored link by vehicleId; if none matches, the settings are saved
                // unchanged.
                GTVehicleLinkInfo toEdit = helper.userSettings.vehicleInfoLinks.stream().filter(link -> linkInfo.vehicleId.equals(link.vehicleId)).findFirst().orElse(null);
                if (toEdit != null)
                {
                    toEdit.isInactive = linkInfo.isInactive;
                }
                helper.storeUserSettings(con);
                isUpdating = false;

            }

            @Override
            public void onError(String message) {
                // The field is restored while isUpdating is still true. The switch change that
                // setUpInactiveSwitch causes therefore reaches the else branch and sends no second
                // request.
                linkInfo.isInactive = !linkInfo.isInactive;
                setUpInactiveSwitch();
                isUpdating = false;
                new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_inactiveModeIssue));
            }
        });
    }

    /**
     * Method to handle update of silence mode
     */
    private void toggleSilence()
    {
        final Context con = getContext();
        VehicleManager vehicleManager = new VehicleManager();
        // Flipped before the request; onError flips it back.
        linkInfo.isSilent = !linkInfo.isSilent;
        isUpdating = true;
        vehicleManager.updateVehicleIsSilent(linkInfo.vehicleId, linkInfo.isSilent, new APIClient.ItemCallback<String>() {
            @Override
            public void onResult(String result) {
                GTHelper helper = GTHelper.getInstance();
                helper.checkRetrievedSettings(con);
                GTVehicleLinkInfo toEdit = helper.userSettings.vehicleInfoLinks.stream().filter(link -> linkInfo.vehicleId.equals(link.vehicleId)).findFirst().orElse(null);
                if (toEdit != null)
                {
                    toEdit.isSilent = linkInfo.isSilent;
                }
                helper.storeUserSettings(con);
                isUpdating = false;

            }

            @Override
            public void onError(String message) {
                linkInfo.isSilent = !linkInfo.isSilent;
                // isUpdating is still true here, so the onCheckedChanged that this causes only
                // calls setUpSilenceSwitch again, with no change and no new request.
                setUpSilenceSwitch();
                isUpdating = false;
                new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_silenceModeIssue));
            }
        });
    }
}
