/*
 * Filled from the last-position call; callers read only latitude and longitude.
 */
package com.quavano.driver_id.Model.Entities;

/** A vehicle's last known position. */
public class GTVehicleSummary {
    private String vehicleId;
    private double lat;
    private double lng;

    public double getLat() { return lat; }

    public double getLng() { return lng; }
}
