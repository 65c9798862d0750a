package com.quavano.driver_id.Model.Entities;

/** Outcome of a schedule change. */
public class GTSimpleResult {
    public boolean isSuccess;
    public String message;
}
