// Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId).
package com.google.firebase.iid;

/** The install's push token. */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
