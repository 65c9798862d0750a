// Stand-in for Firebase's FirebaseMessagingService: with no Google push service here, a run or a test
// delivers a push by calling onMessageReceived on the created service, as FCM would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service that receives push messages. */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
