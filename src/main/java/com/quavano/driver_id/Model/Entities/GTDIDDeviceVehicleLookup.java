package com.quavano.driver_id.Model.Entities;

import java.util.Date;

/** A link between a device and a vehicle, with the vehicle's details, as the server lists it. */
public class GTDIDDeviceVehicleLookup {
    public String didDeviceId;
    public String vehicleId;
    public String icon;
    public String name;
    public String make;
    public String model;
    public String registrationNumber;
    public boolean isManual;
    public boolean isSilent;
    public boolean isInactive;
    public Date serviceMode;
}
