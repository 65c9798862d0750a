package com.quavano.driver_id.Model.Entities;

/** A paired Bluetooth device, kept by name and address so it can be stored. */
public class GTBluetoothDevice {
    public String name;
    public String address;

    public GTBluetoothDevice() { }

    public GTBluetoothDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }
}
