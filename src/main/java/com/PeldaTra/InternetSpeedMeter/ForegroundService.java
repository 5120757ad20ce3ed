/*
 * Measures network traffic in an Android service and turns byte rates into display text. On each
 * start it records the start date and the current mobile and WiFi byte counters in
 * TrafficSnapshot. It then posts a SpeedUpdater, which is handed this service, onto a main-thread
 * Handler, and onDestroy clears that Handler's queue. The other methods read two settings from
 * default shared preferences. They also format byte counts and rates, either as strings with units
 * or as keys such as "mb2_5" or "wkb523".
 */
package com.PeldaTra.InternetSpeedMeter;

import androidx.preference.PreferenceManager;

import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.speed.PrefsHolder;
import app.speed.SpeedUpdater;
import app.speed.TrafficSnapshot;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ForegroundService extends Service {
    public boolean running = true;
    /**
     * Null until the first onStartCommand, which builds it again on every start.
     */
    public PrefsHolder stats;
    public Long lastRxBytes;
    public Long lastTxBytes;
    public Handler handler;
    public Long previousTxBytes;
    public Long previousRxBytes;
    public Double rxSpeed;
    public Double txSpeed;
    public IBinder binder;
    /**
     * Year/month/day pattern, built with the default locale when the service is constructed.
     */
    public final SimpleDateFormat dateFormat;
    public final String tag;

    /**
     * Declares no methods, so a bound client gets a handle but can't call into the service through
     * it.
     */
    public static final class ServiceBinder extends Binder
    {
    }

    public ForegroundService() {
        this.tag = "ForegroundService Kotlin";
        this.binder = new ServiceBinder();
        this.dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    }

    /**
     * Total minus mobile is taken as WiFi, e.g. 10,000 bytes received in total with 3,000 on
     * mobile gives 7,000 for WiFi. The results go into static fields of TrafficSnapshot, so they
     * are shared beyond this instance and replaced on each start.
     */
    public final void updateTrafficStats() {
        TrafficSnapshot.mobileTxStart = TrafficStats.getMobileTxBytes();
        TrafficSnapshot.mobileRxStart = TrafficStats.getMobileRxBytes();
        TrafficSnapshot.wifiRxStart = TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes(); // WiFi RX bytes
        TrafficSnapshot.wifiTxStart = TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes(); // WiFi TX bytes
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The date and the PrefsHolder are replaced, not reused, on every start, so a repeat start
        // moves the start date forward.
        TrafficSnapshot.startDate = new Date();
        this.stats = new PrefsHolder(this.getApplicationContext());

        try {
            // The new Handler is built before the old one is cleared, and any failure in this
            // block is swallowed so the counters below are still recorded.
            Handler h = new Handler(Looper.getMainLooper());

            // A repeat start replaces the running loop rather than adding a second one.
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }
            // Keeping the Handler in a field lets onDestroy and later starts clear its queue.
            this.handler = h;
            this.handler.post(new SpeedUpdater(this));
        } catch (Exception e) {
        }

        // onStartCommand runs on the main thread and the SpeedUpdater was only queued there, so
        // these baselines are in place before it first runs.
        this.updateTrafficStats();
        // The system won't recreate the service by itself after killing it, so it resumes only
        // when started again, e.g. by ServiceStarter.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends the self-reposting loop with the service.
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Reads "settingButton", giving false when the key was never saved.
     */
    public final boolean isSettingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("settingButton", false);
    }

    /**
     * Returns the "speedToShow" preference, or "ss" when it is unset.
     */
    public final String getSpeedUnit() {
        return String.valueOf(PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("speedToShow", "ss"));
    }

    /**
     * Uses decimal steps of 1000 and truncates, with each cast applied before its division. E.g.
     * 1,500,000 bytes gives kb 1500, which passes the MB test, and (int)1500 / 1000 gives "1" plus
     * the R.string.mb text, while 999 bytes gives "999" with R.string.b. Only the GB unit is a
     * fixed string; the others come from the service's resources.
     */
    public static final String formatSpeed(ForegroundService service, double bytes) {
        double kb = bytes / 1000;
        if (kb >= 1) {
            if (kb / 1000000 >= 1) {
                return String.valueOf(Math.abs((int)kb / 1000000)) + " GB/s";
            } else if (kb / 1000 >= 1) {
                return String.valueOf(Math.abs((int)kb / 1000)) + ' ' + service.getResources().getString(R.string.mb);
            } else {
                return String.valueOf(Math.abs((int)bytes / 1000)) + ' ' + service.getResources().getString(R.string.kb);
            }
        } else {
            return String.valueOf(Math.abs((int)bytes)) + ' ' + service.getResources().getString(R.string.b);
        }
    }

    /**
     * Uses binary steps of 1024 on whole numbers, so each level truncates. E.g. 5,000,000 is not a
     * full GiB, and 5,000,000 / 1024 / 1024 = 4 gives "4 MB", while 1023 stays "1023 B". A
     * negative size divides to below 1 and takes the bytes branch, printing its magnitude.
     */
    public final String formatSize(long size) {
        try {
            if (size / 1024 < 1) {
                return String.valueOf(Math.abs(size)) + " B";
            } else if (size / 1024 / 1048576 >= 1) {
                return String.valueOf(Math.abs(size / 1024 / 1048576)) + " GiB";
            } else {
                return size / 1024 / 1024 >= 1 ? String.valueOf(Math.abs(size / 1024 / 1024)) + " MB" : String.valueOf(Math.abs(size / 1024)) + " KB";
            }
        } catch (Exception e) {
            return "";
        }
    }

    // Maps a speed in bytes to a key: "mbN" for N MB/s, "wkbN" for N KB/s
    public final String getSpeedLabel(double bytesSpeed) {
        try {
            // Written as a negated test so NaN, which fails every comparison, also gives "wkb0",
            // as does anything under 1000 bytes.
            if (!(bytesSpeed / 1000 >= 1)) {
                return "wkb0";
            }
            // Megabytes per second, e.g. 2,500,000 gives 2.5.
            double megabytesSpeed = (bytesSpeed / 1000) / 1000;
            if (megabytesSpeed >= 1) {
                // The cast truncates to whole megabytes. Values 1 to 9 add one decimal digit, e.g.
                // 2,500,000 gives "mb2_5", and 10 to 99 give only the whole number, e.g.
                // 45,900,000 gives "mb45". Values of 100 and above fall to the default.
                switch ((int)megabytesSpeed) {
                    case 1:
                        return "mb1_"+ getDecimalDigit(bytesSpeed);
                    case 2:
                        return "mb2_"+ getDecimalDigit(bytesSpeed);
                    case 3:
                        return "mb3_"+ getDecimalDigit(bytesSpeed);
                    case 4:
                       return "mb4_"+ getDecimalDigit(bytesSpeed);
                    case 5:
                        return "mb5_"+ getDecimalDigit(bytesSpeed);
                    case 6:
                       return "mb6_"+ getDecimalDigit(bytesSpeed);
                    case 7:
                       return "mb7_"+ getDecimalDigit(bytesSpeed);
                    case 8:
                       return "mb8_"+ getDecimalDigit(bytesSpeed);
                    case 9:
                       return "mb9_"+ getDecimalDigit(bytesSpeed);
                    case 10:
                        return "mb10";
                    case 11:
                        return "mb11";
                    case 12:
                        return "mb12";
                    case 13:
                        return "mb13";
                    case 14:
                        return "mb14";
                    case 15:
                        return "mb15";
                    case 16:
                        return "mb16";
                    case 17:
                        return "mb17";
                    case 18:
                        return "mb18";
                    case 19:
                        return "mb19";
                    case 20:
                        return "mb20";
                    case 21:
                        return "mb21";
                    case 22:
                        return "mb22";
                    case 23:
                        return "mb23";
                    case 24:
                        return "mb24";
                    case 25:
                        return "mb25";
                    case 26:
                        return "mb26";
                    case 27:
                        return "mb27";
                    case 28:
                        return "mb28";
                    case 29:
                        return "mb29";
                    case 30:
                        return "mb30";
                    case 31:
                        return "mb31";
                    case 32:
                        return "mb32";
                    case 33:
                        return "mb33";
                    case 34:
                        return "mb34";
                    case 35:
                        return "mb35";
                    case 36:
                        return "mb36";
                    case 37:
                        return "mb37";
                    case 38:
                        return "mb38";
                    case 39:
                        return "mb39";
                    case 40:
                        return "mb40";
                    case 41:
                        return "mb41";
                    case 42:
                        return "mb42";
                    case 43:
                        return "mb43";
                    case 44:
                        return "mb44";
                    case 45:
                        return "mb45";
                    case 46:
                        return "mb46";
                    case 47:
                        return "mb47";
                    case 48:
                        return "mb48";
                    case 49:
                        return "mb49";
                    case 50:
                        return "mb50";
                    case 51:
                        return "mb51";
                    case 52:
                        return "mb52";
                    case 53:
                        return "mb53";
                    case 54:
                        return "mb54";
                    case 55:
                        return "mb55";
                    case 56:
                        return "mb56";
                    case 57:
                        return "mb57";
                    case 58:
                        return "mb58";
                    case 59:
                        return "mb59";
                    case 60:
                        return "mb60";
                    case 61:
                        return "mb61";
                    case 62:
                        return "mb62";
                    case 63:
                        return "mb63";
                    case 64:
                        return "mb64";
                    case 65:
                        return "mb65";
                    case 66:
                        return "mb66";
                    case 67:
                        return "mb67";
                    case 68:
                        return "mb68";
                    case 69:
                        return "mb69";
                    case 70:
                        return "mb70";
                    case 71:
                        return "mb71";
                    case 72:
                        return "mb72";
                    case 73:
                        return "mb73";
                    case 74:
                        return "mb74";
                    case 75:
                        return "mb75";
                    case 76:
                        return "mb76";
                    case 77:
                        return "mb77";
                    case 78:
                        return "mb78";
                    case 79:
                        return "mb79";
                    case 80:
                        return "mb80";
                    case 81:
                        return "mb81";
                    case 82:
                        return "mb82";
                    case 83:
                        return "mb83";
                    case 84:
                        return "mb84";
                    case 85:
                        return "mb85";
                    case 86:
                        return "mb86";
                    case 87:
                        return "mb87";
                    case 88:
                        return "mb88";
                    case 89:
                        return "mb89";
                    case 90:
                        return "mb90";
                    case 91:
                        return "mb91";
                    case 92:
                        return "mb92";
                    case 93:
                        return "mb93";
                    case 94:
                        return "mb94";
                    case 95:
                        return "mb95";
                    case 96:
                        return "mb96";
                    case 97:
                        return "mb97";
                    case 98:
                        return "mb98";
                    case 99:
                        return "mb99";
                    default:
                        return "wkb0";
                }
            } else {
                // Here the rate is at least 1000 bytes but under 1 MB/s, and the cast binds before
                // the division, so 523,400.7 gives 523400 / 1000 = 523 and "wkb523".
                return "wkb" + (int)bytesSpeed / 1000;
            }
        } catch (Exception e) {
            // Errors are logged and mapped to the same "wkb0" key as small rates.
            Log.e("Service Exception", e.getMessage());
            return "wkb0";
        }
    }

    /**
     * Takes the character after the decimal point, which sits at index 2 only when the whole part
     * has one digit. That holds for the 1 to 9 range getSpeedLabel passes in. It truncates, e.g.
     * 2.59 gives "5". A whole value gives "0", since 2.0 prints as "2.0".
     */
    public final String getDecimalDigit(double speedBytes){
        try {
            // Dividing by a million first makes the digit the tenths of megabytes per second.
            return String.valueOf(String.valueOf((speedBytes/1000)/1000).charAt(2));
        }
        catch (Exception e){
            return "";
        }
    }

}
