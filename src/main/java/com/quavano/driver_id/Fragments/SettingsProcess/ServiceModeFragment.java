/*
 * Lets the user choose a service-mode length of 1 to 10 hours by dragging a dial, then turns
 * service mode on or off through VehicleManager. It works on either the selected vehicle or every
 * vehicle link in the user's settings. onTouch turns each drag position into an angle with
 * getAngleFromPoint and snaps it to one of ten 36-degree sections. It stores the resulting hour
 * count in currentHours, which the set methods later send to the server. onClick chooses the
 * single or all-vehicle path from isAllVehicles: setting asks for confirmation first, dismissing
 * calls the server at once. Outcomes appear as success or error huds, and successful sets stamp an
 * end time on the GTHelper links.
 */
package com.quavano.driver_id.Fragments.SettingsProcess;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.GTProgressHud;
import com.quavano.driver_id.R;

import java.util.Calendar;
import java.util.Date;

public class ServiceModeFragment extends Fragment implements View.OnTouchListener, View.OnClickListener {

    private ConstraintLayout conMain;

    private ImageView imgService;
    private ImageView imgDial;
    private View vieDragArea;

    private TextView txtEnableFor;
    private TextView txtHour;
    private TextView txtServiceInfo;
    private TextView txtNumOfHours;

    private Button btnCancelService;
    private Button btnSetService;

    /**
     * Held as a float so the division in onCreateView gives a fractional section size rather than
     * an integer quotient.
     */
    private float numberOfSections = 10;
    /**
     * Rotation centre of the drag area, read from its pivot on the first move and reused for every
     * later move.
     */
    private float imageCenterX;
    private float imageCenterY;
    /**
     * Degrees per hour step: 360 / 10 = 36.
     */
    private float sizeOfEachSection;
    /**
     * Forces onTouch to read the pivot again; set in onCreateView, so a recreated view gets a
     * fresh centre.
     */
    private boolean firstLoad;
    /**
     * Starts at 1, so tapping set without dragging requests one hour.
     */
    private int currentHours = 1;
    /**
     * Must be set before onCreateView to relabel the buttons, and onClick reads it again at each
     * click.
     */
    public boolean isAllVehicles = false;

//----------------------------------------------------------------
// Created
//----------------------------------------------------------------
    public ServiceModeFragment() {
        // Required empty public constructor
    }

//----------------------------------------------------------------
// LifeCycle
//----------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_mode, container, false);

        ((FragmentNavigationActivity) getActivity()).setTitleBarText("Service Mode");

        // The pivot is only known once the inflated view has been laid out, so its capture waits
        // for the first drag.
        firstLoad = true;

        conMain = view.findViewById(R.id.con_main);

        imgService = view.findViewById(R.id.img_service);
        imgDial = view.findViewById(R.id.img_dial);
        vieDragArea = view.findViewById(R.id.con_dragArea);

        txtEnableFor = view.findViewById(R.id.txt_enable);
        txtHour = view.findViewById(R.id.txt_hour);
        txtServiceInfo = view.findViewById(R.id.txt_serviceInfo);
        txtNumOfHours = view.findViewById(R.id.txt_numOfHours);

        btnCancelService = view.findViewById(R.id.btn_cancelService);
        btnSetService = view.findViewById(R.id.btn_setService);

        // Touches are taken on the drag area, not on the dial image, so all coordinates are
        // relative to the drag area.
        vieDragArea.setOnTouchListener(this);
        btnSetService.setOnClickListener(this);
        btnCancelService.setOnClickListener(this);

        sizeOfEachSection = (float) 360 / numberOfSections;

        // Only the labels change here; the choice between single and all-vehicle requests is made
        // in onClick.
        if (isAllVehicles) {
            setUpAllVehicleText();
        }

        return view;
    }

//----------------------------------------------------------------
// Setup
//----------------------------------------------------------------
    private void setUpAllVehicleText() {
        btnSetService.setText(getString(R.string.btn_serviceModeAll));
        btnCancelService.setText(getString(R.string.btn_cancelServiceModeAll));
    }

//----------------------------------------------------------------
// UI
//----------------------------------------------------------------
    /**
     * This is the touch method to take the touch action from the user on the dragable view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Only ACTION_MOVE is handled; down and up events change nothing but are still consumed
        // below.
        int action = motionEvent.getAction();

        switch (action) {
            case MotionEvent.ACTION_MOVE:

                // Runs once per view, on the first move.
                if (firstLoad) {

                    imageCenterX = view.getPivotX();
                    imageCenterY = view.getPivotY();

                    firstLoad = false;
                }

                float touchX = motionEvent.getX();
                float touchY = motionEvent.getY();


                // get the angle of rotation for the image
                double degree = getAngleFromPoint(imageCenterX, imageCenterY, touchX, touchY) + 180;

                // Adding 180 to a 0 to 360 result can overshoot, so it is wrapped back, e.g. 300 +
                // 180 = 480 becomes 120.
                if (degree > 360) {
                    degree = degree - 360;
                }

                // Truncating division picks the 36-degree slice: 225 / 36 = 6.25 gives section 6
                // and 7 hours. Degrees below 360 give 1 to 10 hours.
                int section = (int) (degree / sizeOfEachSection);
                currentHours = section + 1;
                txtNumOfHours.setText(Integer.toString(currentHours));

                // Picks the singular label only for exactly one hour.
                if (currentHours == 1) {
                    txtHour.setText(getResources().getString(R.string.txt_hour));
                } else {
                    txtHour.setText(getResources().getString(R.string.txt_hours));
                }
                // The dial follows the unsnapped angle, so it turns smoothly while the hour count
                // jumps in steps.
                imgDial.setRotation((float) degree);
        }
        // Returns true for every event, including the down event, so the drag area keeps getting
        // the rest of the gesture.
        return true;
    }

//----------------------------------------------------------------
// Button Click
//----------------------------------------------------------------
    @Override
    public void onClick(View view) {

        // Both buttons share this listener, so the clicked view's id selects the action.
        switch (view.getId()) {

            case R.id.btn_setService:

                if (isAllVehicles) { setServiceAll(); } else { setService(); }

                break;

            case R.id.btn_cancelService:

                if (isAllVehicles) { dismissServiceAll(); } else { dismissServiceMode(); }

                break;
        }
    }

//----------------------------------------------------------------
// Service Mode
//----------------------------------------------------------------
    private void setService() {
        // The callbacks use this, as dismissServiceAll does, since getContext() is null once detached.
        final Context con = getContext();

        // Does nothing until the user confirms; Cancel only closes the dialog.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        final VehicleManager vehicleManager = new VehicleManager();
                        final GTHelper helper = GTHelper.getInstance();

                        // The hour count is sent as it stands at confirmation time, together with
                        // the selected vehicle's id.
                        vehicleManager.setServiceMode(new APIClient.ItemCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean isSuccess) {

                                if (isSuccess) {
                                    new GTProgressHud(con).showSuccessWithStatus(con.getString(R.string.success_serviceMode));

                                    // On success the end time is stored locally as now plus
                                    // currentHours, read when the response arrives.
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(new Date());
                                    cal.add(Calendar.HOUR_OF_DAY, currentHours);
                                    helper.vehicleLinkSelected.serviceMode = cal.getTime();

                                    // The same vehicle's entry in the settings list gets the same
                                    // end time; if no entry has that id, only the selected link
                                    // changes.
                                    GTVehicleLinkInfo link = helper.userSettings.vehicleInfoLinks.stream()
                                            .filter(item -> item.vehicleId.equals(helper.vehicleLinkSelected.vehicleId))
                                            .findFirst().orElse(null);

                                    if (link != null) link.serviceMode = cal.getTime();
                                } else {
                                    new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_serviceModeIssue));
                                }
                            }

                            @Override
                            public void onError(String errorMessage) {
                                new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_serviceModeIssue));
                            }
                        }, helper.vehicleLinkSelected.vehicleId, currentHours);


                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //user clicks cancel
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.popup_enableService)).setTitle(getString(R.string.popup_enableServiceTitle))
                .setPositiveButton("Enable", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener)
                .show();
    }

    /**
     * Successful-response count shared by setServiceAll and dismissServiceAll; each batch resets
     * it before sending.
     */
    int counter;

    private void setServiceAll() {
        // The callbacks use this, as dismissServiceAll does, since getContext() is null once detached.
        final Context con = getContext();

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        final VehicleManager vehicleManager = new VehicleManager();
                        final GTHelper helper = GTHelper.getInstance();

                        // Must be zeroed before the loop, or successes left over from an earlier
                        // batch would count toward this one.
                        counter = 0;
                        // Sends one request per link with the same hour count; an empty list sends
                        // nothing and shows no message.
                        for (GTVehicleLinkInfo link: helper.userSettings.vehicleInfoLinks) {
                            vehicleManager.setServiceMode(new APIClient.ItemCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean isSuccess) {

                                    if (isSuccess) {
                                        counter += 1;
                                        // The success hud appears only when every link has
                                        // succeeded. Example: with 3 links, only the third success
                                        // shows it.
                                        if (counter == helper.userSettings.vehicleInfoLinks.size()) {
                                            new GTProgressHud(con).showSuccessWithStatus(con.getString(R.string.success_serviceMode));
                                        }

                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(new Date());
                                        cal.add(Calendar.HOUR_OF_DAY, currentHours);
                                        // Each link is stamped with its own end time, based on the
                                        // moment its response arrives.
                                        link.serviceMode = cal.getTime();

                                        GTVehicleLinkInfo linkStored = link;

                                        if (linkStored != null) linkStored.serviceMode = cal.getTime();

                                    } else {
                                        // Each failed vehicle shows its own error hud, and one
                                        // failure stops the success hud from ever showing.
                                        new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_serviceModeIssue));
                                    }
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_serviceModeIssue));
                                }
                            }, link.vehicleId, currentHours);
                        }


                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //user clicks cancel
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.popup_enableService)).setTitle(getString(R.string.popup_enableServiceTitle))
                .setPositiveButton("Enable", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener)
                .show();

    }

    private void dismissServiceMode() {
        // The callbacks use this, as dismissServiceAll does, since getContext() is null once detached.
        final Context con = getContext();
        final VehicleManager vehicleManager = new VehicleManager();
        final GTHelper helper = GTHelper.getInstance();

        // A successful dismissal only shows a message; no local serviceMode value is changed.
        vehicleManager.dismissServiceMode(new APIClient.ItemCallback<Boolean>() {
            @Override
            public void onResult(Boolean isSuccess) {

                if (isSuccess) {

                    new GTProgressHud(con).showSuccessWithStatus(con.getString(R.string.success_serviceModeDismissed));

                } else {
                    new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_serviceDismissIssue));
                }
            }

            @Override
            public void onError(String errorMessage) {
                new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_serviceDismissIssue));
            }
        }, helper.vehicleLinkSelected.vehicleId);
    }

    private void dismissServiceAll() {
        final VehicleManager vehicleManager = new VehicleManager();
        final GTHelper helper = GTHelper.getInstance();

        final Context con = getContext();

        // Reset before the loop so the all-succeeded check counts only this batch.
        counter = 0;
        for (GTVehicleLinkInfo link: helper.userSettings.vehicleInfoLinks) {
            vehicleManager.dismissServiceMode(new APIClient.ItemCallback<Boolean>() {
                @Override
                public void onResult(Boolean isSuccess) {

                    if (isSuccess) {

                        counter += 1;

                        // As in setServiceAll, the message waits until every link has succeeded.
                        if (counter == helper.userSettings.vehicleInfoLinks.size()) {
                            new GTProgressHud(con).showSuccessWithStatus(con.getString(R.string.success_serviceModeDismissed));
                        }

                    } else {
                        new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_serviceDismissIssue));
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    new GTProgressHud(con).showErrorWithStatus(con.getString(R.string.error_serviceDismissIssue));
                }
            }, link.vehicleId);
        }

    }

//----------------------------------------------------------------
// Dial Helper
//----------------------------------------------------------------
    /**
     * Get the angle of the dial.
     *
     * @return angle
     */
    public double getAngleFromPoint(float xFromCenter, float yFromCenter, float centerX, float centerY) {

        // Measures the angle from the second point to the first, clockwise from straight up, in
        // degrees.
        double angleInRadians = 0;

        // First point to the right of the second: atan2 of the x gap over the upward y gap gives 0
        // to 180 degrees.
        if (xFromCenter > centerX) {
            angleInRadians = Math.atan2(xFromCenter - centerX, centerY - yFromCenter);
            angleInRadians = ((angleInRadians * 180) / Math.PI);

        } else if (xFromCenter < centerX) {
            // First point to the left: the mirrored angle is taken from 360, giving 180 to 360
            // degrees.
            angleInRadians = Math.atan2(centerX - xFromCenter, centerY - yFromCenter);
            angleInRadians = (360 - ((angleInRadians * 180) / Math.PI));

        } else {
            // Equal x coordinates return atan2(0, 0), which is 0, whatever the y values.
            angleInRadians = Math.atan2(0, 0);
        }
        return angleInRadians;
    }
}
