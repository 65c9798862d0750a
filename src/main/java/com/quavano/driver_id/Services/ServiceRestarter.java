/*
 * Receives the restart broadcast and starts ProcessingService again; every other action is
 * ignored. From Android 8.0 on, it has to use startForegroundService.
 */
package com.quavano.driver_id.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts ProcessingService again when it broadcasts "restartservice" on task removal or destroy.
 */
public class ServiceRestarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"restartservice".equals(intent.getAction())) {
            return;
        }
        Intent service = new Intent(context, ProcessingService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(service);
        } else {
            context.startService(service);
        }
    }
}
