/*
 * Runs as a repeating per-second task that samples the device traffic counters, turns the
 * difference since the last sample into download and upload rates, and rebuilds the foreground
 * service's ongoing notification. It shares its state with the service: byte baselines, the
 * computed rates, the running flag and the stats preferences. Daily data usage is worked out
 * against stored TrafficSnapshot baselines and saved so it can be shown while offline. Each run
 * ends by posting itself again on the service handler, so posting it once starts the loop.
 */
package app.speed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import app.text.LabelFormatter
import com.PeldaTra.InternetSpeedMeter.ForegroundService
import com.PeldaTra.InternetSpeedMeter.MainActivity
import com.PeldaTra.InternetSpeedMeter.R
import java.util.Date

class SpeedUpdater(val service: ForegroundService) : Runnable {

    override fun run() {
        val d = service
        // While running is still true, the baselines are zeroed so the block below takes fresh
        // counters, which makes the first computed rate near zero rather than all bytes counted so
        // far.
        if (d.running) {
            d.previousRxBytes = 0L
            d.previousTxBytes = 0L
        }

        // take fresh baselines when none are stored yet
        if (d.previousRxBytes == 0L || d.previousTxBytes == 0L) {
            // If either baseline is zero, both are replaced together.
            d.previousTxBytes = TrafficStats.getTotalTxBytes()
            d.previousRxBytes = TrafficStats.getTotalRxBytes()
        }

        val txSnapshot = TrafficStats.getTotalTxBytes()
        val rxSnapshot = TrafficStats.getTotalRxBytes()
        d.lastTxBytes = txSnapshot
        d.lastRxBytes = rxSnapshot

        // This is the bytes moved since the previous run. For example, if the previous receive
        // total was 1,000,000 and it is now 1,250,000, rx is 250,000 and rxSpeed becomes 250,000
        // bytes per second.
        val tx = txSnapshot.toDouble() - d.previousTxBytes!!.toDouble()
        val rx = rxSnapshot.toDouble() - d.previousRxBytes!!.toDouble()
        // The elapsed time is not measured; the rate assumes runs about one second apart, matching
        // the 999 ms repost at the end.
        val queryInterval = 1.0 // query interval seconds
        d.rxSpeed = rx / queryInterval
        d.txSpeed = tx / queryInterval

        // The totals from this run become the baseline for the next one.
        d.previousRxBytes = d.lastRxBytes
        d.previousTxBytes = d.lastTxBytes

        val totalSpeed = ForegroundService.formatSpeed(d, d.rxSpeed!! + d.txSpeed!!)
        val downSpeed = ForegroundService.formatSpeed(d, d.rxSpeed!!)
        val upSpeed = ForegroundService.formatSpeed(d, d.txSpeed!!)

        val totalSpeedHead: CharSequence = LabelFormatter.format("Speed: ", totalSpeed)
        val totalSpeedSub: CharSequence = "Down: " + downSpeed + "   Up: " + upSpeed

        try {
            Log.v("TAG", "Head::: $totalSpeedHead Sub $totalSpeedSub")

            // This runs on the first pass only: it creates a low-importance channel whose id is
            // d.tag, which both builders below use, on API 26 and later. Clearing running stops
            // the baseline reset above and this setup from running again.
            if (d.running) {
                try {
                    if (Build.VERSION.SDK_INT >= 26) {
                        val channel = NotificationChannel(
                            d.tag,
                            "Internet Speed Meter Channel",
                            NotificationManager.IMPORTANCE_LOW
                        )
                        val manager = d.getSystemService(NotificationManager::class.java)
                        manager!!.createNotificationChannel(channel)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                d.running = false
            }

            val showAppIntent = Intent(d, MainActivity::class.java)
            // Tapping the notification opens MainActivity, but only when isSettingEnabled is true.
            val pendingIntent = PendingIntent.getActivity(d, 0, showAppIntent, 0)

            // Both dates are formatted with dateFormat and compared as strings, so a daily reset
            // only happens correctly if that format sorts in date order. A saved date earlier than
            // today triggers updateTrafficStats and stores now as the new reset date.
            try {
                val currentdate = Date()
                val todayDate = d.dateFormat.format(currentdate)
                val savedate = d.dateFormat.format(TrafficSnapshot.lastResetDate)
                val dateCompare = savedate.compareTo(todayDate)
                if (dateCompare < 0) {
                    d.updateTrafficStats()
                    TrafficSnapshot.lastResetDate = currentdate
                }
            } catch (e: Exception) {
                // ignore
            }

            // Unit "1" uses the sum of both rates, "2" uses download, and any other value uses
            // upload. The result chooses the status icon.
            val speedForIcon: Double? = when (d.getSpeedUnit()) {
                "1" -> if (d.rxSpeed != null && d.txSpeed != null) d.rxSpeed!! + d.txSpeed!! else null
                "2" -> d.rxSpeed
                else -> d.txSpeed
            }

            // Any failure while checking is treated as disconnected.
            val isConnected = try {
                val cm = d.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val cNI = cm.activeNetworkInfo
                cNI != null && cNI.isConnected
            } catch (e: Exception) {
                false
            }

            var dataSub: String? = null
            if (isConnected) {
                // A failure or a null active network counts as mobile.
                val isWifiEnabled = try {
                    val connManager = d.applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    connManager.activeNetworkInfo!!.type == ConnectivityManager.TYPE_WIFI
                } catch (e: Exception) {
                    false
                }

                val sb = StringBuilder()
                sb.append(d.resources.getString(R.string.txt_data))
                sb.append(": ")

                // bytes used since the stored baseline of the active network type
                val rx: Double
                val tx: Double
                // On Wi-Fi, current usage is all traffic minus mobile traffic, with both
                // directions added. Despite their names, tx holds this current count and rx holds
                // the stored start count. For example, 900 MB in total minus 300 MB on mobile
                // gives 600 MB; with a 500 MB start, 100 MB is shown.
                if (isWifiEnabled) {
                    tx = (TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes() -
                            (TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes())).toDouble()
                    rx = (TrafficSnapshot.wifiTxStart + TrafficSnapshot.wifiRxStart).toDouble()
                } else {
                    tx = TrafficStats.getMobileTxBytes().toDouble() + TrafficStats.getMobileRxBytes().toDouble()
                    rx = (TrafficSnapshot.mobileTxStart + TrafficSnapshot.mobileRxStart).toDouble()
                }
                val totalDataBytes = (tx - rx).toLong()
                var formattedData = ""
                // If formatting fails, the text is just the label and ": ".
                try {
                    formattedData = d.formatSize(totalDataBytes)
                } catch (e: Exception) {
                    // ignore
                }
                sb.append(formattedData)
                dataSub = sb.toString()
            } else {
                // While offline, the last saved text is shown, or "Data: 0 MB" if nothing has been
                // saved yet.
                val prefs = d.stats!!.prefs
                dataSub = prefs.getString(d.stats!!.key, "Data: 0 MB")
            }

            // The text is saved on every run so that later offline runs can show the last value
            // seen while online.
            val stats = d.stats!!
            val editor: SharedPreferences.Editor = stats.editor
            editor.putString(stats.key, dataSub.toString())
            editor.apply()
            val RV = RemoteViews(d.packageName, R.layout.custom_notification)
            RV.setTextViewText(R.id.txt_down, totalSpeedSub)
            RV.setTextViewText(R.id.txt_data, dataSub)

            val res = d.resources

            // The notification is only rebuilt when a speed for the icon exists. The icon drawable
            // is looked up by the name that getSpeedLabel returns.
            if (speedForIcon != null) {
                RV.setImageViewResource(
                    R.id.image_data,
                    res.getIdentifier(d.getSpeedLabel(speedForIcon), "drawable", d.packageName)
                )

                RV.setViewVisibility(R.id.image_setting, if (d.isSettingEnabled()) View.VISIBLE else View.GONE)
                RV.setViewVisibility(R.id.txt_data, if (PreferenceManager.getDefaultSharedPreferences(d.applicationContext).getBoolean("showDataUsage", true)) View.VISIBLE else View.GONE)
                val notification: Notification

                // Style "1" uses the custom RemoteViews layout. Any other style uses a standard
                // title and text, and the data line is the title only when showDataUsage is on.
                if (PreferenceManager.getDefaultSharedPreferences(d.applicationContext).getString("notificationStyle", "1") == "1") {
                    var notiDefault = NotificationCompat.Builder(d, d.tag)
                    notiDefault.setContent(RV)
                    val icon = res.getIdentifier(
                        d.getSpeedLabel(speedForIcon), "drawable", d.packageName
                    )
                    notiDefault.setSmallIcon(icon)
                    notiDefault.setShowWhen(false)
                    notiDefault.setAutoCancel(false)
                    notiDefault.setOngoing(true)
                    notiDefault.setContentIntent(if (d.isSettingEnabled()) pendingIntent else null)
                    // The default is true, which hides the notification on the lock screen.
                    if (PreferenceManager.getDefaultSharedPreferences(d.applicationContext).getBoolean("hideOnLockSetting", true)) {
                        notiDefault.setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    } else {
                        notiDefault.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    }
                    notification = notiDefault.build()

                } else {
                    val cusNotifi = NotificationCompat.Builder(d, d.tag)
                    cusNotifi.setContentTitle(
                        if (PreferenceManager.getDefaultSharedPreferences(d.applicationContext)
                                .getBoolean("showDataUsage", true)
                        ) dataSub else null
                    )
                    cusNotifi.setContentText(totalSpeedSub)
                    val icon = res.getIdentifier(
                        d.getSpeedLabel(speedForIcon), "drawable", d.packageName
                    )
                    cusNotifi.setSmallIcon(icon)
                    cusNotifi.setShowWhen(false)
                    cusNotifi.setAutoCancel(false)
                    cusNotifi.setOngoing(true)
                    cusNotifi.setContentIntent(if (d.isSettingEnabled()) pendingIntent else null)
                    if (PreferenceManager.getDefaultSharedPreferences(d.applicationContext).getBoolean("hideOnLockSetting", true)) {
                        cusNotifi.setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    } else {
                        cusNotifi.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    }
                    notification = cusNotifi.build()
                }

                // With the default setting, the service stays in the foreground under id 2223 and
                // its notification is replaced on each run. Otherwise the notification is removed.
                if (PreferenceManager.getDefaultSharedPreferences(d.applicationContext).getBoolean("notificationSetting", true)) {
                    d.startForeground(2223, notification)
                } else {
                    d.stopForeground(true)
                }
            }

        } catch (e: Exception) {
            // ignore
        }

        // The outer catch lets the loop keep going after errors while building the notification. A
        // null handler ends the loop.
        service.handler?.postDelayed(this, 999)
    }
}
