// Stand-in for Firebase's RemoteMessage: a push as FCM would deliver it, built by a run or a test.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/** A push message: its data pairs. */
public class RemoteMessage {

    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Builds a message for the given recipient (the install's token). */
    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) { }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(data));
        }
    }
}
