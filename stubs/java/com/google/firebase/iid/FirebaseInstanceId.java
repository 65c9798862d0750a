// Stand-in for Firebase's FirebaseInstanceId: Google's push service and Play services can't be had
// here. It issues the push token itself, once per install, and keeps it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/** Gives the install's push token as a completed Task; the token is made on first use and kept. */
public class FirebaseInstanceId {

    private static final String PREFS = "firebase_instance_id";
    private static FirebaseInstanceId instance;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID() + ":" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("token", token).apply();
            }
            return Tasks.forResult(new InstanceIdResult(token));
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
    }
}
