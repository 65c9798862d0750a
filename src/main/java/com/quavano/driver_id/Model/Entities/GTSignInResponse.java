/*
 * Filled by the response converter; callers only read the token and ids through getters.
 */
package com.quavano.driver_id.Model.Entities;

/** Answer to a successful sign-in. */
public class GTSignInResponse {
    private String token;
    private String clientId;
    private String userId;

    public String getToken() { return token; }

    public String getClientId() { return clientId; }

    public String getUserId() { return userId; }
}
