/*
 * Sends the boot broadcast and checks, through the application's started-service queue, that the
 * boot receiver starts the service unless startOnBoot is false.
 */
package com.PeldaTra.InternetSpeedMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceStarterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast; getNextStartedService then returns null
        // when nothing was started and removes what it returns, so the second boot sees only new
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceUnlessStartOnBootIsOff() {
        assertEquals(ForegroundService.class.getName(), boot().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startOnBoot", false).commit();
        assertNull(boot());
    }
}
