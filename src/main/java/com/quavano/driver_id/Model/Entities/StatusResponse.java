package com.quavano.driver_id.Model.Entities;

/** Status of a password reset step. */
public class StatusResponse {
    private final String status;

    public StatusResponse(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
