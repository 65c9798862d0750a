package com.quavano.driver_id.Managers;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.quavano.driver_id.Services.ProcessingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives push messages and hands each one to ProcessingService, starting and binding it when it
 * is not already bound and running.
 */
public class FirebaseManager extends FirebaseMessagingService {

    private ProcessingService serviceConnector;
    private Context con;
    private final List<RemoteMessage> pendingMessages = new ArrayList<>();
    boolean isBound = false;

    private ServiceConnection serviceConnection  = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the ProcessingService instance
            ProcessingService.MyLocalBinder binder = (ProcessingService.MyLocalBinder) service;
            // Every message that arrived before the bind completed is delivered here, in order, so
            // each must be queued before bindService is called.
            serviceConnector = binder.getService();
            isBound = true;
            for (RemoteMessage message : pendingMessages) {
                serviceConnector.notificationReceived(con, message);
            }
            pendingMessages.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnector = null;
            isBound = false;
        }
    };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        ProcessingManager.getInstance();

        this.con = this;
        // Queued before any start or bind below, because onServiceConnected delivers the queue.
        pendingMessages.add(remoteMessage);

        // Direct delivery is used only when the connection is live and the service is still listed
        // as running.
        if(isBound && isMyServiceRunning(ProcessingService.class)) {
            //service already running
            if (serviceConnector != null) {
                try {
                    serviceConnector.notificationReceived(con, remoteMessage);
                    pendingMessages.remove(remoteMessage);
                    return;
                } catch (Exception e) {
                    // If direct delivery throws, the service is restarted and bound again, and the
                    // message is then delivered from onServiceConnected. Binding a connection that
                    // is still bound calls onServiceConnected no more, so it is unbound first.
                    unbindService(serviceConnection);
                    Intent intent = new Intent(FirebaseManager.this, ProcessingService.class);

                    // From API 26, a service started from the background must use
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                    // Flag 0 does not create the service; it relies on the start call just above.
                    bindService(intent, serviceConnection, 0);
                    return;
                }
            }
        }

        if(isBound) {
            // Drops the old connection before binding again.
            unbindService(serviceConnection);
        }

        Intent intent = new Intent(FirebaseManager.this, ProcessingService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        //start binding service
        bindService(intent, serviceConnection, 0);

    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; a match is by fully qualified class
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(serviceConnection!=null) {
            if (isBound) {
                isBound = false;
                unbindService(serviceConnection);
            }
        }
    }
}
