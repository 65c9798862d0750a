/*
 * Inflates the settings layout, sets the host activity's title and passes taps on the
 * service-mode-for-all button to the host's navigateTo.
 */
package com.quavano.driver_id.Fragments.SettingsProcess;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.R;

/**
 * The Settings tab, reached after login: opens service mode for all linked vehicles.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        ((FragmentNavigationActivity) getActivity()).setTitleBarText(getString(R.string.txt_settings));

        Button btnServiceModeAll = view.findViewById(R.id.btn_serviceModeAll);
        btnServiceModeAll.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // This fragment is the button's listener, so the id check picks that button; the cast
        // requires a FragmentNavigationActivity host.
        if (v.getId() == R.id.btn_serviceModeAll) {
            ((FragmentNavigationActivity) getActivity()).navigateTo("AllVehicleService");
        }
    }
}
