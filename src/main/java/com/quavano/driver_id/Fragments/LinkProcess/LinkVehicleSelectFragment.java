package com.quavano.driver_id.Fragments.LinkProcess;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Adapters.LinkVehicleRecyclerAdapter;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTVehicle;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.R;

import java.util.ArrayList;
import java.util.List;

public class LinkVehicleSelectFragment extends Fragment {

    ///< UI Elements
    private RecyclerView recVehiclesList;
    private ConstraintLayout conSearching;
    private TextView txtSearching;
    private ProgressBar proSpinner;

    ///< Adapter
    private LinkVehicleRecyclerAdapter adaVehicleAdapter;

    // Data variables
    private List<GTVehicle> unlinkedVehicles;


    public LinkVehicleSelectFragment() {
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
        View view = inflater.inflate(R.layout.fragment_link_vehicle_select, container, false);
        FragmentNavigationActivity activity = ((FragmentNavigationActivity)getActivity());
        activity.setTitleBarText("Select Vehicle");

        recVehiclesList = view.findViewById(R.id.rec_vehicleList);
        conSearching = view.findViewById(R.id.con_searching);
        txtSearching = view.findViewById(R.id.txt_searching);
        proSpinner = view.findViewById(R.id.pro_spinner);

        // Get the helper
        GTHelper helper = GTHelper.getInstance();

        // Clear any remaining Bluetooth devices
        helper.bluetoothDevicesList.clear();

        updateVehicles();

        return view;
    }

    // Pull down the list of vehicles from the server
    private void updateVehicles() {
        // Get an instance of the Helper and the VehicleManager
        GTHelper helper = GTHelper.getInstance();
        VehicleManager vehicleManager = new VehicleManager();

        // Context variable
        Context con = getContext();
        vehicleManager.getVehicles(new APIClient.ItemCallback<List<GTVehicle>>() {
            @Override
            public void onResult(List<GTVehicle> result) {
                if (result != null) {
                    // Store the list of GTVehicles in memory
                    helper.vehicleList = result;

                    // Get the unlinked vehicles
                    setUpUnlinkedVehicles();

                    // Set up the adapter and recycler
                    setUpRecycler(con);

                    // IF there are no unlinked vehicles, let the user know.
                    if (unlinkedVehicles.size() == 0 && helper.userSettings.vehicleInfoLinks.size() > 0) {
                        txtSearching.setText("All your vehicles are linked to this device");
                        proSpinner.setVisibility(View.INVISIBLE);
                    } else if (unlinkedVehicles.size() == 0) {
                        txtSearching.setText("No Vehicles Found");
                        proSpinner.setVisibility(View.INVISIBLE);
                    } else {
                        // The searching overlay is hidden only when there is at least one vehicle
                        // to choose.
                        conSearching.setVisibility(View.GONE);
                    }
                } else {
                    // No answer from the server arrives as a null list.
                    onError(null);
                }
            }

            @Override
            public void onError(String error) {
                txtSearching.setText("Could not load the vehicles");
                proSpinner.setVisibility(View.INVISIBLE);
            }
        });
    }

    // Set up the adapter for the unlinked vehicles and initialise the recycler
    private void setUpRecycler(Context con) {

        // con was read when the request started. If it was null, the list gets no layout manager
        // or adapter.
        if (con != null) {
            // Instantiating the linear layout manager
            LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            recVehiclesList.setLayoutManager(lm);

            adaVehicleAdapter = new LinkVehicleRecyclerAdapter(con, unlinkedVehicles, ((FragmentNavigationActivity)getActivity()));
            recVehiclesList.setAdapter(adaVehicleAdapter);

        }
    }

    // Filter the Vehicle List to only include the vehicles that have not been linked
    private void setUpUnlinkedVehicles() {

        // Get an instance of the Helper
        GTHelper helper = GTHelper.getInstance();

        // Find if any vehicle needs to be removed from the list
        unlinkedVehicles = new ArrayList<>();
        // Works on a copy, so removing linked vehicles leaves helper.vehicleList complete.
        unlinkedVehicles.addAll(helper.vehicleList);

        for (GTVehicleLinkInfo linkInfo : helper.userSettings.vehicleInfoLinks) {
            // Matches by vehicle id. Example: vehicles A, B and C with one stored link to B leave
            // A and C. With no links, the whole list stays.
            GTVehicle vehicle = unlinkedVehicles.stream().filter(v -> v.getVehicleId().equals(linkInfo.vehicleId)).findFirst().orElse(null);

            if (vehicle != null) {
                // remove(Object) drops the first element equal to the match, so only one entry is
                // removed per link.
                unlinkedVehicles.remove(vehicle);
            }
        }

    }
}
