/*
 * Checks the launcher path end to end: launch resolves the manifest's launcher intent, asserts it
 * names MainActivity and builds that activity, and startRequestedService runs whatever service
 * intent onCreate queued. Setting tests then flip a switch on the live screen and advance the main
 * looper one second, relying on the preference reaching the store the service reads on its next
 * pass.
 */
package com.PeldaTra.InternetSpeedMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every preference the screen is expected to show; the count check also rules out any extra
     * ones.
     */
    private static final String[] KEYS = {"startOnBoot", "settingButton", "speedToShow", "showDataUsage",
            "notificationStyle", "hideOnLockSetting", "notificationSetting"};
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private ForegroundService startRequestedService() {
        // getNextStartedService removes the intent from the queue, so only the one onCreate asked
        // for is used.
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
    }

    @Test
    public void launchShowsTheSevenSettingsAndStartsTheService() {
        MainActivity activity = launch();
        assertEquals(KEYS.length, activity.getPreferenceScreen().getPreferenceCount());
        for (String key : KEYS) {
            assertNotNull(key, activity.findPreference(key));
        }
        assertEquals(ForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aSettingChangedOnTheScreenShowsInTheNextPass() {
        MainActivity activity = launch();
        ForegroundService service = startRequestedService();
        assertEquals(2223, shadowOf(service).getLastForegroundNotificationId());

        ((SwitchPreference) activity.findPreference("notificationSetting")).setChecked(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void tappingTheNotificationOpensTheSettingsOnlyWhenSettingButtonIsOn() {
        MainActivity activity = launch();
        ForegroundService service = startRequestedService();
        // With settingButton at its default, the notification has no tap action.
        assertNull(shadowOf(service).getLastForegroundNotification().contentIntent);

        ((SwitchPreference) activity.findPreference("settingButton")).setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Once the switch is on, the next pass attaches a PendingIntent whose saved intent targets
        // MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
