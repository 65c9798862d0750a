/*
 * Builds a new weekly schedule, or edits an existing one, for the vehicle selected in GTHelper.
 * Days come from a seven-segment control whose selection events keep the daysOfWeek list in sync,
 * and the start and finish times come from a TimeSelector, which reports changes through
 * onRegionChange so they can be shown as HH:mm labels. Edit mode is chosen when
 * GTHelper.scheduleToEdit is set. In that mode the segments and times are preloaded and the delete
 * option is shown. Submitting joins the days with commas and either updates the edited object or
 * sends a new request, then goes back on success.
 */
package com.quavano.driver_id.Fragments.SettingsProcess;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.CustomViews.TimeSelector;
import com.quavano.driver_id.Managers.ScheduledDiDInactiveManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactive;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactiveRequest;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.GTProgressHud;
import com.quavano.driver_id.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;
import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentSelectedListener;

public class CreateScheduleFragment extends Fragment implements TimeSelector.TimeSelectorDelegate, View.OnClickListener, OnSegmentSelectedListener
{
    private TimeSelector timeSelector;
    private TextView txtStartTime,txtEndTime,txtReg,txtVehicleName;
    private SegmentedControl segDays;
    private Button btnCreateSchedule;

    /**
     * isEdit is recorded, but the submit branch in createSchedule tests scheduleToEdit instead.
     */
    private boolean isEdit = false;
    private GTScheduledDiDInactive scheduleToEdit;
    /**
     * Day codes are kept in the order they were tapped, not calendar order: tapping FRI then MON
     * gives "FRI,MON".
     */
    private List<String> daysOfWeek = new ArrayList<>();
    private GTProgressHud progressHud;
    /**
     * The index equals the segment column, so column 0 is MON and column 6 is SUN; this table also
     * maps stored codes back to columns.
     */
    private String[] days = new String[] {"MON","TUE","WED","THU","FRI","SAT","SUN"};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        timeSelector = view.findViewById(R.id.timeSelector);
        segDays = view.findViewById(R.id.seg_days);
        txtStartTime = view.findViewById(R.id.txt_startTimeValue);
        txtEndTime = view.findViewById(R.id.txt_endTimeValue);
        txtReg = view.findViewById(R.id.txt_reg);
        btnCreateSchedule = view.findViewById(R.id.btn_createSchedule);
        txtVehicleName = view.findViewById(R.id.txt_vehicleName);
        // Later range changes reach onRegionChange through this delegate; the first label fill is
        // done directly by setUpTimeSelector.
        timeSelector.delegate = this;
        // Allowing 7 selections lets every day be on at once; with reselection off, tapping a
        // selected day does not count as a reselect.
        setUpSegmentedControl();
        setUpVehicleDetails();
        setUpTimeSelector();
        ((FragmentNavigationActivity) getActivity()).setTitleBarText(getString(R.string.txt_addSchedule));


        btnCreateSchedule.setOnClickListener(this);

        progressHud = new GTProgressHud(getContext());

        // The listener is registered before the edit-mode preselection below, so any selection
        // events raised while preselecting reach onSegmentSelected.
        segDays.addOnSegmentSelectListener(this);

        GTHelper helper = GTHelper.getInstance();
        // CurrentSchedulesFragment sets this field when a schedule is tapped and clears it when
        // its view is built, so opening this screen without a selection means create mode.
        if(helper.scheduleToEdit != null)
        {
            isEdit = true;
            scheduleToEdit = helper.scheduleToEdit;
            btnCreateSchedule.setText(getString(R.string.btn_updateSchedule));
            setUpScheduleToEdit();

        }
        else
        {
            isEdit = false;
        }
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The selector is redrawn after a configuration change such as rotation.
        timeSelector.reloadCanvas();

    }

    private void setUpVehicleDetails()
    {
        GTHelper helper = GTHelper.getInstance();
        // The vehicle selected in the helper must be set before this screen is shown.
        txtReg.setText(helper.vehicleLinkSelected.vehicleReg);
        txtVehicleName.setText(helper.vehicleLinkSelected.vehicleName);
    }

    private void setUpTimeSelector()
    {
        // Fills the labels with the selector's initial range without waiting for a change event.
        onRegionChange(timeSelector.getStartTime(), timeSelector.getFinishTime());
    }

    private void setUpSegmentedControl()
    {
        segDays.setSupportedSelectionsCount(7);
        segDays.setReselectionEnabled(false);
    }

    private void setUpScheduleToEdit()
    {
        // The stored days are a comma-separated code list such as "MON,WED". Each code is looked
        // up in days to find its column, for example WED gives 2.
        String[] strDays = scheduleToEdit.daysOfWeek.split(",");
        for(String day : strDays)
        {
            segDays.setSelectedSegment(Arrays.asList(days).indexOf(day));
        }
        timeSelector.setStartTime(scheduleToEdit.startDateTime);
        timeSelector.setFinishTime(scheduleToEdit.endDateTime);

        ((FragmentNavigationActivity) getActivity()).showScheduleDelete(true);
    }


    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_createSchedule:
                createSchedule();
                break;
            default:
                break;

        }
    }

    private void createSchedule()
    {
        ScheduledDiDInactiveManager manager = new ScheduledDiDInactiveManager();
        final Context con = getContext();
        GTHelper helper = GTHelper.getInstance();
        final FragmentNavigationActivity navigationActivity = ((FragmentNavigationActivity) getActivity());
        // An empty day list is rejected before any request is sent, leaving the current screen in
        // place.
        if(daysOfWeek.size() == 0)
        {
            progressHud.showErrorWithStatus(con.getString(R.string.error_noDays));
            return;
        }

        // The edited object is changed in place, so the same instance held by
        // GTHelper.scheduleToEdit carries the new values even before the server replies.
        if (scheduleToEdit != null)
        {
            // For example, selections ["MON","WED"] become "MON,WED", the same form that
            // setUpScheduleToEdit splits.
            scheduleToEdit.daysOfWeek = String.join(",",daysOfWeek);
            scheduleToEdit.startDateTime = timeSelector.getStartTime();
            scheduleToEdit.endDateTime = timeSelector.getFinishTime();

            progressHud.showWithStatus(con.getString(R.string.txt_updatingSchedule));
            manager.updateScheduleDiDInactive(scheduleToEdit, new APIClient.ItemCallback<Boolean>()
            {
                @Override
                public void onResult(Boolean result)
                {
                    // The loading HUD is dismissed at once so the result status replaces it rather
                    // than queueing behind it.
                    progressHud.dismissImmediately();
                    if(result)
                    {
                        progressHud.showSuccessWithStatus(con.getString(R.string.success_scheduleUpdated));
                        // On success the screen pops back to whatever screen was shown before this
                        // one.
                        navigationActivity.onBackPressed();
                    }
                    else
                    {
                        progressHud.showErrorWithStatus(con.getString(R.string.error_updateSchedule));
                    }
                }

                @Override
                public void onError(String errorMessage)
                {
                    progressHud.dismissImmediately();
                    progressHud.showErrorWithStatus(con.getString(R.string.error_updateSchedule));
                }
            });
        }
        else
        {
            GTScheduledDiDInactiveRequest request = new GTScheduledDiDInactiveRequest();
            // A new schedule is tied to the helper's selected vehicle and client id.
            request.vehicleId = helper.vehicleLinkSelected.vehicleId;
            request.clientId = helper.clientId;
            request.daysOfWeek = String.join(",", daysOfWeek);
            request.startDate = timeSelector.getStartTime();
            request.endDate = timeSelector.getFinishTime();

            progressHud.showWithStatus(con.getString(R.string.txt_creatingSchedule));

            manager.createScheduledDiDInactive(request, new APIClient.ItemCallback<Boolean>()
            {
                @Override
                public void onResult(Boolean result)
                {
                    progressHud.dismissImmediately();
                    if(result)
                    {
                        progressHud.showSuccessWithStatus(con.getString(R.string.success_scheduleCreated));
                        navigationActivity.onBackPressed();
                    }
                    else
                    {
                        progressHud.showErrorWithStatus(con.getString(R.string.error_createSchedule));
                    }
                }

                @Override
                public void onError(String errorMessage)
                {
                    progressHud.showErrorWithStatus(con.getString(R.string.error_createSchedule));
                }
            });
        }

    }

    @Override
    public void onRegionChange(Date startTime, Date finishTime)
    {
        // HH gives a 24-hour clock, so 5:30 pm shows as 17:30, formatted in the device's default
        // time zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        String start = timeFormat.format(startTime);
        String finish = timeFormat.format(finishTime);
        txtStartTime.setText(start);
        txtEndTime.setText(finish);
    }

    @Override
    public void onSegmentSelected(SegmentViewHolder segmentViewHolder, boolean isSelected, boolean isReselected)
    {
        // The column is a 0-based index into days.
        int dayNum = segmentViewHolder.getColumn();
        // A code is removed only on deselection when present, and added only on selection when
        // absent, so the list never holds duplicates. For example, selecting TUE twice still
        // leaves one "TUE".
        if(daysOfWeek.contains(days[dayNum]) && isSelected == false)
        {
            daysOfWeek.remove(days[dayNum]);
        }
        else if(isSelected && !daysOfWeek.contains(days[dayNum]))
        {
            daysOfWeek.add(days[dayNum]);
        }
    }
}
