package com.quavano.driver_id.Model.Entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A vehicle linked to this phone, as kept in the user settings. */
public class GTVehicleLinkInfo {
    public String vehicleId;
    public String vehicleIcon;
    public String vehicleName;
    public String vehicleMake;
    public String vehicleModel;
    public String vehicleReg;
    public boolean isManual;
    public boolean isSilent;
    public boolean isInactive;
    public Date serviceMode;
    public List<GTBluetoothDevice> linkedBluetoothDevices = new ArrayList<>();
}
