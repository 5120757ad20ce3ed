/*
 * Runs the real start path: the manifest's launcher activity is built, the service intent it
 * queued is taken and started, and each loop step raises the counters, advances the main looper
 * and prints the latest foreground notification. The counters are the only input; all output is
 * read from the notification.
 */
package com.PeldaTra.InternetSpeedMeter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

/**
 * The app's start on Robolectric, which stands in for the phone: launches the launcher activity,
 * runs the service it asks for while the byte counters grow at -Drx and -Dtx bytes per second,
 * and prints what the notification shows after each pass. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        // Rates and pass count come from JVM system properties, e.g. -Drx=1000000, falling back to
        // 250 000, 30 000 and 8; rx and tx are ints, so 5 000 000 plus seconds times rate must
        // stay below Integer.MAX_VALUE.
        int rxRate = Integer.getInteger("rx", 250000);
        int txRate = Integer.getInteger("tx", 30000);
        int seconds = Integer.getInteger("seconds", 8);
        int rx = 5000000, tx = 1000000;
        setCounters(rx, tx);

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(launcher, launch).setup();
        System.out.println("Launched " + launcher.getSimpleName());

        // The intent is queued only once setup has run the activity's onCreate, which is what asks
        // for the service.
        Intent started = shadowOf(app).getNextStartedService();
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started)
                .create().startCommand(0, 1).get();
        for (int pass = 1; pass <= seconds; pass++) {
            // Counters move before the clock does, so each pass sees exactly one rate step, e.g.
            // 250 000 received bytes per pass.
            setCounters(rx += rxRate, tx += txRate);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
            Notification n = shadowOf(service).getLastForegroundNotification();
            if (n == null || shadowOf(service).isForegroundStopped()) {
                System.out.println("pass " + pass + ": no notification, the service left the foreground");
                continue;
            }
            String lines;
            // A custom layout is read through its two text views; without one, the title and text
            // extras hold the same two lines.
            if (n.contentView != null) {
                View v = n.contentView.apply(app, new FrameLayout(app));
                lines = ((TextView) v.findViewById(R.id.txt_down)).getText() + " | "
                        + ((TextView) v.findViewById(R.id.txt_data)).getText();
            } else {
                lines = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            }
            System.out.println("pass " + pass + ": " + lines + " | icon "
                    + app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        }
    }

    /**
     * Total and mobile get the same values, so total minus mobile stays zero and all traffic
     * counts as mobile.
     */
    private static void setCounters(int rx, int tx) {
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        ShadowTrafficStats.setMobileRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(tx);
    }
}
