package com.quavano.driver_id.Fragments.LinkProcess;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavano.driver_id.Activities.FragmentNavigationActivity;
import com.quavano.driver_id.Adapters.LinkBluetoothRecyclerAdapter;
import com.quavano.driver_id.Managers.BTManager;
import com.quavano.driver_id.Model.Entities.GTBluetoothDevice;
import com.quavano.driver_id.R;

import java.util.ArrayList;
import java.util.List;

public class LinkBluetoothFragment extends Fragment {

    ///< UI Elements
    private RecyclerView recDevices;
    private TextView txtNoDevicesFound;

    ///< Adapter
    private LinkBluetoothRecyclerAdapter adaDeviceAdapter;

    ///< Bluetooth Variables
    private ArrayList<GTBluetoothDevice> pairedDevices;
    private BluetoothAdapter bluetoothAdapter;
    private BTManager btManager;

    public LinkBluetoothFragment() {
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
        View view = inflater.inflate(R.layout.fragment_link_bluetooth, container, false);
        FragmentNavigationActivity activity = ((FragmentNavigationActivity) getActivity());
        activity.setTitleBarText("Bluetooth Set Up");

        // Instantiate any UI Elements
        recDevices = view.findViewById(R.id.rec_bluetoothList);
        txtNoDevicesFound = view.findViewById(R.id.txt_noCurrentConnections);

        setUpBluetoothDevices();

        // Must run after setUpBluetoothDevices, because the adapter is built from the
        // pairedDevices list filled there.
        setUpBluetoothAdapter();

        return view;
    }

    // Check we have all the permissions for Bluetooth connections.
    private boolean checkPermissions() {
        List<String> allPerms = new ArrayList<>();
        allPerms.add(Manifest.permission.BLUETOOTH_ADMIN);
        allPerms.add(Manifest.permission.BLUETOOTH);

        // The connect, advertise and scan permissions are only checked from API 31 (S) on. On
        // older versions only the two legacy Bluetooth permissions are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            allPerms.add(Manifest.permission.BLUETOOTH_CONNECT);
            allPerms.add(Manifest.permission.BLUETOOTH_ADVERTISE);
            allPerms.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        List<String> permsThatHaveNoBeenOK = new ArrayList<>();
        for(String elm : allPerms) {
            int check = ContextCompat.checkSelfPermission(getContext(), elm);
            boolean result = (check == PackageManager.PERMISSION_GRANTED);
            if (!result) {
                permsThatHaveNoBeenOK.add(elm);
            }
        }

        // True only when every listed permission is granted. One refused permission makes the
        // whole check fail.
        return (permsThatHaveNoBeenOK.size() > 0) ? false : true;
    }

    // Find the GTBluetooth devices that have already been paired with the devices
    private void setUpBluetoothDevices() {

        // Get Bluetooth Adapter and supporting classes
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        btManager = new BTManager();

        //below code is to check the bluetooth is granted or not
        boolean isBluetoothPermissionsAreGranted = checkPermissions();

        // pairedDevices is only assigned when all permissions are granted and Bluetooth is
        // switched on. Otherwise the adapter is built with whatever the field already held.
        if (isBluetoothPermissionsAreGranted) {
            // Have bt connection permissions
            if (bluetoothAdapter.isEnabled()) {
                // Bluetooth connection is turned on
                pairedDevices = btManager.getPairedDevices();

                // The "no devices" text stays visible unless at least one paired device is found.
                if (pairedDevices.size() > 0) {
                    txtNoDevicesFound.setVisibility(View.GONE);
                }
            }
        }
    }

    // Setup the adapter for our Bluetooth Device List
    private void setUpBluetoothAdapter() {
        // Instantiate Layout Manager for Recycler
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recDevices.setLayoutManager(lm);

        // Instantiate and set Recycler adapter
        adaDeviceAdapter = new LinkBluetoothRecyclerAdapter(getContext(), pairedDevices, null);
        recDevices.setAdapter(adaDeviceAdapter);

    }
}
