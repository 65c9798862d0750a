/*
 * Sign-in body; rememberMe is boxed, so it can be left null.
 */
package com.quavano.driver_id.Model.Entities;

/** Sign-in request body. */
public class GTLogin {
    public String email;
    public String password;
    public Boolean rememberMe;
}
