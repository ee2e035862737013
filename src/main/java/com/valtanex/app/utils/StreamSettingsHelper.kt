/*
 * Reads and writes streaming preferences through the store returned by
 * DevicePreferenceStore.preferences: two hint toggles, an idle disconnect timeout and an input
 * auto-switch flag. Each setter uses apply, so the matching getter sees the new value at once
 * while the disk write happens later. The timeout is kept as whole minutes, and
 * formatDisconnectMinutes turns it into the label that getDisconnectLabel returns.
 * isCellularNetwork checks the device's active network separately and shares no state with the
 * preferences.
 */
package com.valtanex.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object StreamSettingsHelper {

    private const val KEY_TRAFFIC_HINT_ENABLED = "stream_traffic_hint_enabled"
    private const val KEY_CONTROL_HINT_ENABLED = "stream_control_hint_enabled"
    private const val KEY_DISCONNECT_MINUTES = "stream_disconnect_minutes"
    private const val KEY_AUTO_SWITCH_INPUT_ENABLED = "stream_auto_switch_input_enabled"
    /**
     * Returned when nothing is stored yet, so a fresh install shows 10分钟.
     */
    private const val DEFAULT_DISCONNECT_MINUTES = 10

    fun isTrafficHintEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_TRAFFIC_HINT_ENABLED, true)
    }

    fun setTrafficHintEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_TRAFFIC_HINT_ENABLED, enabled).apply()
    }

    fun isControlHintEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_CONTROL_HINT_ENABLED, true)
    }

    fun setControlHintEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_CONTROL_HINT_ENABLED, enabled).apply()
    }

    fun getDisconnectMinutes(context: Context): Int {
        return prefs(context).getInt(KEY_DISCONNECT_MINUTES, DEFAULT_DISCONNECT_MINUTES)
    }

    fun setDisconnectMinutes(context: Context, minutes: Int) {
        // No range check, so zero or negative minutes are stored as given and later shown as 永不.
        prefs(context).edit().putInt(KEY_DISCONNECT_MINUTES, minutes).apply()
    }

    fun isAutoSwitchInputEnabled(context: Context): Boolean {
        // Unlike the two hint flags, which default to true, this one is off until set.
        return prefs(context).getBoolean(KEY_AUTO_SWITCH_INPUT_ENABLED, false)
    }

    fun setAutoSwitchInputEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_SWITCH_INPUT_ENABLED, enabled).apply()
    }

    fun getDisconnectLabel(context: Context): String {
        return formatDisconnectMinutes(getDisconnectMinutes(context))
    }

    fun formatDisconnectMinutes(minutes: Int): String {
        // Zero or below means no timeout, so 0 gives 永不 and 15 gives 15分钟.
        return if (minutes <= 0) "永不" else "${minutes}分钟"
    }

    fun isCellularNetwork(context: Context): Boolean {
        // A missing service, active network or capabilities object yields false rather than an
        // exception.
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // A network that reports both Wi-Fi and cellular transports counts as not cellular, so
        // Wi-Fi wins.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return false
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    }

    private fun prefs(context: Context): SharedPreferences {
        return DevicePreferenceStore.preferences(context)
    }
}
