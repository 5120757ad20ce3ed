package app.speed

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** The app's stored settings, with the key under which each pass saves the last data line. */
class PrefsHolder(context: Context) {
    val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    val editor: SharedPreferences.Editor = prefs.edit()
    val key = "dataUsageLine"
}
