package com.quavano.driver_id.Model.Entities;

/** Password reset request: the address, the new password with its confirmation and the emailed code. */
public class GTResetPassword {
    public String email;
    public String password;
    public String confirmPassword;
    public String code;

    public GTResetPassword(String email, String password, String confirmPassword, String code) {
        this.email = email;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.code = code;
    }
}
