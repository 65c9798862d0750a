package com.quavano.driver_id.Model.Entities;

/** An audit entry sent to the server: the text and the vehicle it concerns. */
public class GTAudit {
    public String data;
    public String vehicleId;
}
