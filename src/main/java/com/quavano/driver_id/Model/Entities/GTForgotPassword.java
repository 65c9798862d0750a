package com.quavano.driver_id.Model.Entities;

/** Request for a password reset code sent to the given address. */
public class GTForgotPassword {
    public String email;

    public GTForgotPassword(String email) {
        this.email = email;
    }
}
