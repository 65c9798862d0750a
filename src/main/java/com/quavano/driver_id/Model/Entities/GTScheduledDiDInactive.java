package com.quavano.driver_id.Model.Entities;

import java.util.Date;

/** A weekly schedule during which identification is disarmed for a vehicle. */
public class GTScheduledDiDInactive {
    public String id;
    public String vehicleId;
    public String clientId;
    public String daysOfWeek;
    public Date startDateTime;
    public Date endDateTime;
    public transient boolean isOverNight;
}
