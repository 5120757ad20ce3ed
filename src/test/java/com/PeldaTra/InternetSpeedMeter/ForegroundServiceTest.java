/*
 * Checks the service's per-pass behaviour by feeding fake traffic counters, preference values and
 * the active network, then advancing the main looper and reading the foreground notification. The
 * helpers share one flow: counters sets the byte totals, start builds and starts the service, pass
 * runs one tick and returns the notification, and lines and icon read what that notification
 * shows.
 */
package com.PeldaTra.InternetSpeedMeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.speed.TrafficSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private static final int MIB = 1024 * 1024;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ForegroundService service;

    /**
     * Wi-Fi bytes are what the totals hold beyond the mobile counters, so setting totals equal to
     * mobile makes all traffic mobile.
     */
    private void counters(int totalRx, int totalTx, int mobileRx, int mobileTx) {
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalTx);
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
    }

    private void start() {
        service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
    }

    /**
     * Advances the main looper 999 ms so the service's delayed tick runs; the tests treat each
     * call as one pass whose deltas are per second.
     */
    private Notification pass() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        return shadowOf(service).getLastForegroundNotification();
    }

    /**
     * Precondition: a custom layout; with notificationStyle "2" contentView is null.
     */
    private String[] lines(Notification n) {
        View v = n.contentView.apply(app, new FrameLayout(app));
        return new String[] {((TextView) v.findViewById(R.id.txt_down)).getText().toString(),
                ((TextView) v.findViewById(R.id.txt_data)).getText().toString()};
    }

    private String icon(Notification n) {
        return app.getResources().getResourceEntryName(n.getSmallIcon().getResId());
    }

    private void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void startTakesTheDaysBaselinesAndPostsTheFirstPass() {
        // Wi-Fi baselines are totals minus mobile: 9000 − 4000 = 5000 received and 3000 − 1000 =
        // 2000 sent. No counter has moved yet, so the first pass shows 0 B/s.
        counters(9000, 3000, 4000, 1000);
        start();
        assertEquals(4000, TrafficSnapshot.mobileRxStart);
        assertEquals(1000, TrafficSnapshot.mobileTxStart);
        assertEquals(5000, TrafficSnapshot.wifiRxStart);
        assertEquals(2000, TrafficSnapshot.wifiTxStart);
        assertEquals(2223, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Down: 0 B/s   Up: 0 B/s", lines(shadowOf(service).getLastForegroundNotification())[0]);
    }

    @Test
    public void aRepeatStartKeepsOneLoopAndDestroyEndsIt() {
        counters(10_000_000, 2_000_000, 10_000_000, 2_000_000);
        ServiceController<ForegroundService> controller =
                Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).startCommand(0, 2);
        service = controller.get();
        counters(10_250_000, 2_000_000, 10_250_000, 2_000_000);
        assertEquals("Down: 250 KB/s   Up: 0 B/s", lines(pass())[0]);
        controller.destroy();
        counters(10_500_000, 2_000_000, 10_500_000, 2_000_000);
        assertNull(pass());
    }

    @Test
    public void bindHandsOutTheServiceBinder() {
        start();
        assertTrue(service.onBind(new Intent()) instanceof ForegroundService.ServiceBinder);
    }

    @Test
    public void passTurnsCounterDeltasIntoSpeedsAndPicksTheIconBySpeedToShow() {
        int rx = 10_000_000, tx = 2_000_000;
        counters(rx, tx, rx, tx);
        start();
        // speedToShow picks the icon's speed: "1" the sum 2.5 MB + 0.5 MB = 3.0 MB, "2" download
        // 2.5 MB, "3" upload 500 KB.
        String[][] cases = {{"1", "mb3_0"}, {"2", "mb2_5"}, {"3", "wkb500"}};
        for (String[] c : cases) {
            prefs.edit().putString("speedToShow", c[0]).commit();
            counters(rx += 2_500_000, tx += 500_000, rx, tx);
            Notification n = pass();
            assertEquals("Down: 2 MB/s   Up: 500 KB/s", lines(n)[0]);
            assertEquals(c[1], icon(n));
        }
    }

    @Test
    public void styleAndNotificationSettingChooseWhatIsPosted() {
        counters(10_000_000, 2_000_000, 10_000_000, 2_000_000);
        start();
        prefs.edit().putString("notificationStyle", "2").commit();
        // One 1 000 000-byte step: data is 1 000 000 / 1024 = 976 KB, speed truncates to 1 MB/s;
        // style "2" moves both into the title and text extras.
        counters(11_000_000, 2_000_000, 11_000_000, 2_000_000);
        Notification n = pass();
        assertNull(n.contentView);
        assertEquals("Data: 976 KB", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Down: 1 MB/s   Up: 0 B/s", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        prefs.edit().putBoolean("notificationSetting", false).commit();
        pass();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void dataLineCountsFromTheActiveTypesBaselineAndKeepsTheSavedLineOffline() {
        counters(10_000_000, 2_000_000, 4_000_000, 1_000_000);
        start();
        // The default active network counts as mobile here: 2 MiB over the mobile baseline shows 2
        // MB.
        counters(10_000_000 + 2 * MIB, 2_000_000, 4_000_000 + 2 * MIB, 1_000_000);
        assertEquals("Data: 2 MB", lines(pass())[1]);
        // Sizes run to GiB: (2^31 − 1 − 4 000 000) + (2^31 − 1 − 1 000 000) ≈ 4.29e9 bytes,
        // divided by 2^30 gives 3.99, shown as 3.
        counters(10_000_000, 2_000_000, Integer.MAX_VALUE, Integer.MAX_VALUE);
        assertEquals("Data: 3 GiB", lines(pass())[1]);

        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi, received is total minus mobile minus baseline: (10 000 000 + 5 MiB) − (4 000
        // 000 + 2 MiB) − 6 000 000 = 3 MiB; sent is 0.
        counters(10_000_000 + 5 * MIB, 2_000_000, 4_000_000 + 2 * MIB, 1_000_000);
        assertEquals("Data: 3 MB", lines(pass())[1]);

        // With no network the Wi-Fi counters grow by 4 MiB more, yet the line stays at the saved 3
        // MB.
        network(null);
        counters(10_000_000 + 9 * MIB, 2_000_000, 4_000_000 + 2 * MIB, 1_000_000);
        assertEquals("Data: 3 MB", lines(pass())[1]);
    }

    @Test
    public void aNewDayTakesNewBaselines() {
        counters(10_000_000, 2_000_000, 4_000_000, 1_000_000);
        start();
        counters(10_000_000 + 5 * MIB, 2_000_000, 4_000_000 + 5 * MIB, 1_000_000);
        // Back-dating the last reset by a day makes the next pass take the current counters as
        // baselines, so data drops to 0 B; dates compare through dateFormat, not as instants.
        TrafficSnapshot.lastResetDate = new Date(System.currentTimeMillis() - 86_400_000L);
        assertEquals("Data: 0 B", lines(pass())[1]);
        assertEquals(4_000_000 + 5 * MIB, TrafficSnapshot.mobileRxStart);
        assertEquals(service.dateFormat.format(new Date()), service.dateFormat.format(TrafficSnapshot.lastResetDate));
    }

    @Test
    public void formatsCutToTheirUnits() {
        start();
        assertEquals("500 B/s", ForegroundService.formatSpeed(service, 500));
        assertEquals("500 B/s", ForegroundService.formatSpeed(service, -500));
        assertEquals("45 KB/s", ForegroundService.formatSpeed(service, 45_600));
        assertEquals("2 MB/s", ForegroundService.formatSpeed(service, 2_500_000));
        assertEquals("3 GB/s", ForegroundService.formatSpeed(service, 3_000_000_000.0));

        assertEquals("500 B", service.formatSize(500));
        assertEquals("2 KB", service.formatSize(2048));
        // Speeds divide by 1000 and sizes by 1024, each truncated: 5 000 000 / 1024^2 = 4.77 gives
        // 4 MB, Integer.MAX_VALUE / 1024^3 = 1.99 gives 1 GiB.
        assertEquals("4 MB", service.formatSize(5_000_000));
        assertEquals("1 GiB", service.formatSize(Integer.MAX_VALUE));
    }

    @Test
    public void speedLabelNamesADrawableForEverySpeed() {
        start();
        // Below 1 000 000 the label is wkb plus whole KB; 2 MB and 2.59 MB keep one truncated
        // decimal, 53.5 MB and up whole MB, and 100 000 000 falls back to wkb0.
        String[][] cases = {{"999", "wkb0"}, {"45600", "wkb45"}, {"999999", "wkb999"},
                {"2000000", "mb2_0"}, {"2590000", "mb2_5"}, {"53500000", "mb53"}, {"54200000", "mb54"},
                {"87000000", "mb87"}, {"88000000", "mb88"}, {"100000000", "wkb0"}};
        for (String[] c : cases) {
            assertEquals(c[1], service.getSpeedLabel(Double.parseDouble(c[0])));
        }
        // Sweeps 0 to 100 MB, 1000-byte steps below 1 MB then 100 000, and requires every name to
        // resolve to a drawable; getIdentifier returns 0 for an unknown name.
        for (double speed = 0; speed < 100_000_000; speed += speed < 1_000_000 ? 1000 : 100_000) {
            String name = service.getSpeedLabel(speed);
            assertNotEquals(name, 0, app.getResources().getIdentifier(name, "drawable", app.getPackageName()));
        }
    }
}
