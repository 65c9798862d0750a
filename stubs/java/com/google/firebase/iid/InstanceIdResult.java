// Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId).
package com.google.firebase.iid;

/** The install's instance id and its push token. */
public class InstanceIdResult {
    private final String id;
    private final String token;

    InstanceIdResult(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
