package com.quavano.driver_id.Model.Entities;

/** An alert the server raised for a vehicle: the driver of that vehicle is to be identified. */
public class GTDIDQueueItem {
    public String alertId;
    public String vehicleId;
    public boolean isDIDReactive;
    public double lat;
    public double lng;
}
