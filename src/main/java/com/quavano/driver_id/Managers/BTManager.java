package com.quavano.driver_id.Managers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.quavano.driver_id.Model.Entities.GTBluetoothDevice;

import java.util.ArrayList;

/** The phone's Bluetooth devices as the link screens list them. */
public class BTManager {

    /** The devices bonded (paired) with this phone's adapter; callers check the permissions first. */
    @SuppressLint("MissingPermission")
    public ArrayList<GTBluetoothDevice> getPairedDevices() {
        ArrayList<GTBluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return devices;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            devices.add(new GTBluetoothDevice(device.getName(), device.getAddress()));
        }
        return devices;
    }
}
