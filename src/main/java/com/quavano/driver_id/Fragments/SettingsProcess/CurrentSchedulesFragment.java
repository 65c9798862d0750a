/*
 * Lists the scheduled inactive periods for the vehicle selected in GTHelper in a ScheduleView. A
 * list cached on the helper is drawn at once, and a loading HUD is used only when there is no
 * cache. Either way a fresh fetch replaces the cache and the display. Tapping a schedule puts it
 * in GTHelper.scheduleToEdit and navigates to "CreateSchedule", which then opens in edit mode.
 */
package com.quavano.driver_id.Fragments.SettingsProcess;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.CustomViews.ScheduleView;
import com.quavano.driver_id.Managers.ScheduledDiDInactiveManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTScheduledDiDInactive;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.GTProgressHud;
import com.quavano.driver_id.R;

import java.util.List;

public class CurrentSchedulesFragment extends Fragment implements ScheduleView.ScheduleSelectorDelegate
{
    /**
     * This is copied from the helper's selected vehicle when the view is built, and its vehicleId
     * keys the fetch.
     */
    public GTVehicleLinkInfo linkInfo;
    /**
     * This holds the latest fetched list, the same object stored in the helper cache.
     */
    private List<GTScheduledDiDInactive> scheduledNTNS;
    private GTProgressHud progressHud;
    private ScheduleView schDisplay;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_current_schedules, container, false);

        progressHud = new GTProgressHud(getContext());
        schDisplay = view.findViewById(R.id.sch_display);
        GTHelper helper = GTHelper.getInstance();
        linkInfo = helper.vehicleLinkSelected;

        // Clearing the handoff field on each view build means that reaching CreateSchedule without
        // a tap on a schedule opens it in create mode.
        helper.scheduleToEdit = null;
        setUpScheduledNTNS();
        ((FragmentNavigationActivity) getActivity()).setTitleBarText(getString(R.string.txt_disarmSchedules));
        // Taps on a drawn schedule are delivered to onScheduleSelected.
        schDisplay.delegate = this;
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
        // The schedule display is redrawn after a configuration change such as rotation.
        schDisplay.reloadCanvas();
    }

    private void setUpScheduledNTNS()
    {
        ScheduledDiDInactiveManager manager = new ScheduledDiDInactiveManager();
        final GTHelper helper = GTHelper.getInstance();

        // A null cache means no list is available yet, so a blocking HUD is shown. Otherwise the
        // cached schedules are drawn now and refreshed when the fetch returns.
        if(helper.inactiveSchedules == null)
        {
            progressHud.showWithStatus(getString(R.string.txt_loadingSchedules));
        }
        else
        {
            schDisplay.setSchedules(helper.inactiveSchedules);
        }

        manager.getScheduledDiDInactive(linkInfo.vehicleId, new APIClient.ItemCallback<List<GTScheduledDiDInactive>>()
        {
            @Override
            public void onResult(List<GTScheduledDiDInactive> result)
            {
                // The HUD was shown only when the cache was null, so this is checked before the
                // cache is overwritten on the next line.
                if(helper.inactiveSchedules == null)
                {
                    progressHud.dismiss();
                }
                helper.inactiveSchedules = result;
                scheduledNTNS = result;
                schDisplay.setSchedules(scheduledNTNS);
            }

            @Override
            public void onError(String errorMessage)
            {
                // The HUD is dismissed whether or not the fragment is still attached.
                progressHud.dismissImmediately();
                // Once the user has left this screen there is nothing to show or leave.
                if (!isAdded()) return;
                // On failure the error is shown and the screen is left, since there is no list to
                // display.
                progressHud.showErrorWithStatus(getString(R.string.error_getSchedules));
                ((FragmentNavigationActivity) getActivity()).onBackPressed();
            }
        });
    }

    @Override
    public void onScheduleSelected(GTScheduledDiDInactive selectedSchedule)
    {
        GTHelper helper = GTHelper.getInstance();
        // The selection is handed to CreateScheduleFragment through the helper rather than through
        // arguments.
        helper.scheduleToEdit = selectedSchedule;
        ((FragmentNavigationActivity) getActivity()).navigateTo("CreateSchedule");
    }
}
