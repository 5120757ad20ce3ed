package com.PeldaTra.InternetSpeedMeter;

import androidx.core.content.ContextCompat;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The launcher's settings screen. The platform's preferences store into the default
 * SharedPreferences, which the service reads on each pass.
 */
public final class MainActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        ContextCompat.startForegroundService(this, new Intent(this, ForegroundService.class));
    }
}
