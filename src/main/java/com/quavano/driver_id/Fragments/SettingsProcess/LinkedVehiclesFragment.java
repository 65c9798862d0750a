/*
 * Lists the vehicle links stored in GTHelper's user settings, opens the link flow from a button,
 * and lets a row be swiped to delete its link after confirmation. On creation the adapter is bound
 * to the stored list. updateVehicles then fetches this device's vehicles using the stored firebase
 * token and copies the server values onto links with the same vehicleId, then saves and redraws.
 * Deletion calls DIDDeviceManager; on success it removes the link from the stored list, saves, and
 * tells the adapter which row went.
 */
package com.quavano.driver_id.Fragments.SettingsProcess;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Adapters.SettingsLinkedVehicleRecyclerAdapter;
import com.quavano.driver_id.Managers.DIDDeviceManager;
import com.quavano.driver_id.Managers.VehicleManager;
import com.quavano.driver_id.Model.APIClient;
import com.quavano.driver_id.Model.Entities.GTDIDDeviceVehicleLookup;
import com.quavano.driver_id.Model.Entities.GTVehicleLinkInfo;
import com.quavano.driver_id.Model.GTHelper;
import com.quavano.driver_id.Model.GTProgressHud;
import com.quavano.driver_id.Model.SwipeHelper;
import com.quavano.driver_id.R;

import java.util.List;

public class LinkedVehiclesFragment extends Fragment implements View.OnClickListener {

    //Views
    private RecyclerView recLinkedVehicles;
    private Button btnLink;

    //Adapter
    private SettingsLinkedVehicleRecyclerAdapter adaLinkedVehiclesAdapter;

    //class variables
    private SwipeHelper swipeHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_linked_vehicles, container, false);

        ((FragmentNavigationActivity)getActivity()).setTitleBarText("Vehicles");

        //Assign view properties
        recLinkedVehicles = view.findViewById(R.id.rec_linkedVehicles);
        btnLink = view.findViewById(R.id.btn_linkNew);

        //set up listeners
        btnLink.setOnClickListener(this);

        // The adapter must exist before updateVehicles, whose callback writes to
        // adaLinkedVehiclesAdapter.
        setUpLinksAdapter();
        setUpSwipeToDelete();

        updateVehicles();

        return view;
    }


    //Set up related

    /**
     * Function to set up the recycler view for the linked vehicles
     */
    private void setUpLinksAdapter() {

        GTHelper instance = GTHelper.getInstance();

        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        recLinkedVehicles.setLayoutManager(manager);

        // The adapter lists userSettings.vehicleInfoLinks, so a row's position is also the link's
        // index in that list, and deleteLink relies on this.
        adaLinkedVehiclesAdapter = new SettingsLinkedVehicleRecyclerAdapter(getContext(), instance.userSettings.vehicleInfoLinks, (FragmentNavigationActivity)getActivity());

        recLinkedVehicles.setAdapter(adaLinkedVehiclesAdapter);
    }

    /**
     * Function to allow swipe to delete on list of vehicles
     */
    private void setUpSwipeToDelete()
    {
        // Each row's swipe shows one Delete button, whose click receives that row's position.
        swipeHelper = new SwipeHelper(getContext(), recLinkedVehicles, 250) {
            @Override
            public void initSideButton(RecyclerView.ViewHolder viewHolder, List<SideButton> buffer) {
                buffer.add(new SwipeHelper.SideButton(LinkedVehiclesFragment.this.getContext(), "Delete", 50, 0, LinkedVehiclesFragment.this.getContext().getColor(R.color.colorRed), new MyButtonClickListener() {
                    @Override
                    public void onClick(final int pos) {
                        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button deletes; Cancel just closes the dialog.
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    deleteLink(pos);
                                }
                            }
                        };

                        new AlertDialog.Builder(LinkedVehiclesFragment.this.getContext())
                                .setMessage(LinkedVehiclesFragment.this.getString(R.string.popup_deleteLink))
                                .setTitle(LinkedVehiclesFragment.this.getString(R.string.popup_deleteLinkTitle))
                                .setPositiveButton("Yes", o)
                                .setNegativeButton("Cancel", o)
                                .show();
                    }
                }));
            }
        };

    }

    /**
     * Function to refresh the stored vehicle links with the latest vehicle details from the server
     */
    private void updateVehicles()
    {
        VehicleManager manager = new VehicleManager();
        GTHelper helper = GTHelper.getInstance();
        // Captured when the request starts; if it was null, the callback skips loading and saving
        // the settings but still updates the in-memory links.
        final Context con = getContext();

        manager.getDeviceVehiclesWithToken(new APIClient.ItemCallback<List<GTDIDDeviceVehicleLookup>>() {
            @Override
            public void onResult(List<GTDIDDeviceVehicleLookup> result) {

                if (con != null)
                {
                    helper.checkRetrievedSettings(con);
                }

                // Links with no matching server record keep their stored values, and server
                // records with no stored link are ignored.
                for (GTVehicleLinkInfo link : helper.userSettings.vehicleInfoLinks)
                {
                    // If several records share a vehicleId, the first one is used.
                    GTDIDDeviceVehicleLookup toUse = result.stream().filter(look -> look.vehicleId.equals(link.vehicleId)).findFirst().orElse(null);

                    if (toUse != null)
                    {
                        link.vehicleReg = toUse.registrationNumber;
                        link.isSilent = toUse.isSilent;
                        link.isManual = toUse.isManual;
                        link.serviceMode = toUse.serviceMode;
                        link.isInactive = toUse.isInactive;
                    }
                }

                if (con != null)
                {
                    helper.storeUserSettings(con);
                }

                // Points the adapter at the current settings list and redraws every row, since any
                // link may have changed.
                adaLinkedVehiclesAdapter.links = helper.userSettings.vehicleInfoLinks;
                adaLinkedVehiclesAdapter.notifyDataSetChanged();

            }

            // On failure nothing is shown, and the list keeps its stored values.
            @Override
            public void onError(String message) {

            }
        }, helper.userSettings.firebaseToken);
    }

    //Listener Related

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.btn_linkNew:
                ((FragmentNavigationActivity)getActivity()).navigateTo("LinkVehicleSelect");
                break;


            default:
                break;
        }

    }

    /**
     * Function to handle deleting a link
     * @param pos - the position of the link to delete in the list
     */
    private void deleteLink(final int pos) {

        final GTHelper helper = GTHelper.getInstance();
        // pos indexes the settings list directly, which matches the rows only because the adapter
        // was built on this same list.
        final GTVehicleLinkInfo linkToDelete = helper.userSettings.vehicleInfoLinks.get(pos);
        DIDDeviceManager deviceManager = new DIDDeviceManager();
        // The callbacks use this, not getContext(), which is null once the fragment detaches.
        final Context con = getContext();

        if (linkToDelete != null) {
            deviceManager.deleteDIDDeviceVehicleLink(linkToDelete.vehicleId, getContext(), new APIClient.ItemCallback<Boolean>() {

                @Override
                public void onResult(Boolean result) {
                    helper.checkRetrievedSettings(con);
                    // Removes the link by object rather than by position, after the settings have
                    // been reloaded.
                    helper.userSettings.vehicleInfoLinks.remove(linkToDelete);
                    helper.storeUserSettings(con);
                    // Notifies only the removed row, so the rows below it shift up without a full
                    // redraw.
                    adaLinkedVehiclesAdapter.notifyItemRemoved(pos);
                    new GTProgressHud(con).showSuccessWithStatus(con.getString(R.string.success_linkDeleted));
                }

                @Override
                public void onError(String message) {

                }
            });
        }
    }
}
