/*
 * Starts ForegroundService as a foreground service with an "inputExtra" extra whenever a broadcast
 * arrives, unless "startOnBoot" is saved as false. It also starts when the setting was never
 * saved.
 */
package com.PeldaTra.InternetSpeedMeter;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("startOnBoot", true)) {
                Intent serviceIntent = new Intent(context, ForegroundService.class);
                serviceIntent.putExtra("inputExtra", "message");
                ContextCompat.startForegroundService(context, serviceIntent);
            }
        } catch (Exception e) {
            // Failures are printed, not rethrown, so the receiver still returns normally.
            e.printStackTrace();
        }
    }
}
