/*
 * Answers the "RestartService" broadcast that MediaFilesObserverService sends while ending,
 * starting it again with the start action when the "service" preference is "on". If the preference
 * is anything else it returns at once, starts nothing and leaves its registration in place.
 */
package com.zenvotec.businesswhatsapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenvotec.businesswhatsapp.util.PreferenceHelper;

public class RestartMediaFilesObserverServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final PreferenceHelper preferences = PreferenceHelper.getInstance(context);
        if (!preferences.getString("service", "off").equals("on")) {
            return;
        }
        // The ending service registered this on the application context for this one answer.
        context.unregisterReceiver(this);
        Intent serviceIntent = new Intent(context, MediaFilesObserverService.class);
        serviceIntent.setAction("com.truiton.foregroundservice.action.startforeground");
        // From API 26 startForegroundService is used, and onStartCommand meets its requirement by
        // calling startForeground. Any exception from the start is only logged, so that restart is
        // lost.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startForegroundService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            context.startService(serviceIntent);
        }
    }
}
