// Stand-in for Firebase's FirebaseApp: Google's push service and Play services can't be had here.
package com.google.firebase;

import android.content.Context;

/** Holds the application context that the instance id stand-in keeps its token in. */
public class FirebaseApp {

    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: call initializeApp(context) first");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
