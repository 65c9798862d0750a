package com.quavano.driver_id.Model.Entities;

import java.util.Date;

/** Request to create a disarm schedule. */
public class GTScheduledDiDInactiveRequest {
    public String vehicleId;
    public String clientId;
    public String daysOfWeek;
    public Date startDate;
    public Date endDate;
}
