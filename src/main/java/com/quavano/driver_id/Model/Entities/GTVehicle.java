package com.quavano.driver_id.Model.Entities;

import android.graphics.Bitmap;

/** A vehicle of the client's fleet. */
public class GTVehicle {
    private String vehicleId;
    private String name;
    private String make;
    private String model;
    private String vehicleRegistration;
    private String vehicleIconURL;

    /** The icon once fetched, so each vehicle is fetched once. */
    public transient Bitmap vehicleIcon;

    public String getVehicleId() { return vehicleId; }

    public String getName() { return name; }

    public String getMake() { return make; }

    public String getModel() { return model; }

    public String getVehicleRegistration() { return vehicleRegistration; }

    public String getVehicleIconURL() { return vehicleIconURL; }
}
