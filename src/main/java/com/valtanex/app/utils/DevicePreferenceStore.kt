/*
 * Supplies the SharedPreferences file for device and stream settings. The first time it is opened,
 * it copies a fixed list of keys out of the older shared app preferences. A volatile in-memory
 * flag skips the check after it has run once in the process. A persisted completion flag stops the
 * copy from repeating in later processes.
 */
package com.valtanex.app.utils

import android.content.Context
import android.content.SharedPreferences

object DevicePreferenceStore {

    private const val DEVICE_PREFS_NAME = "device_settings_prefs"
    private const val SESSION_PREFS_NAME = "app_prefs"
    private const val KEY_MIGRATION_COMPLETED = "device_settings_migration_v1_completed"

    private val persistentKeys = setOf(
        "stream_traffic_hint_enabled",
        "stream_control_hint_enabled",
        "stream_disconnect_minutes",
        "stream_auto_switch_input_enabled",
        "preview_index",
        "column_count",
        "group_id",
        "group_name",
        "status_filter",
        "sort_mode",
        "last_stream_quality_name",
        "last_stream_node_name",
        "scrcpy_standard_mode",
        "scrcpy_nav_visible",
        "scrcpy_title_hidden",
        "scrcpy_vertical_stretch_mode",
        "scrcpy_swap_navigation_keys"
    )

    @Volatile
    private var migrationChecked = false

    fun preferences(context: Context): SharedPreferences {
        // Both preference files are opened through the application context, whichever context the
        // caller passes.
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(DEVICE_PREFS_NAME, Context.MODE_PRIVATE)
        ensureLegacyPreferencesMigrated(appContext, prefs)
        return prefs
    }

    private fun ensureLegacyPreferencesMigrated(context: Context, target: SharedPreferences) {
        if (migrationChecked) {
            return
        }
        synchronized(this) {
            // This second check inside the lock makes concurrent first callers run the migration
            // only once.
            if (migrationChecked) {
                return
            }
            if (!target.getBoolean(KEY_MIGRATION_COMPLETED, false)) {
                val legacyPrefs = context.getSharedPreferences(SESSION_PREFS_NAME, Context.MODE_PRIVATE)
                val editor = target.edit()
                persistentKeys.forEach { key ->
                    if (!target.contains(key)) {
                        copyPreferenceValue(editor, key, legacyPrefs.all[key])
                    }
                }
                // The completion flag goes into the same edit as the copied values, so both are
                // applied together.
                editor.putBoolean(KEY_MIGRATION_COMPLETED, true).apply()
            }
            migrationChecked = true
        }
    }

    private fun copyPreferenceValue(editor: SharedPreferences.Editor, key: String, value: Any?) {
        when (value) {
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Set<*> -> editor.putStringSet(key, value.filterIsInstance<String>().toSet())
            else -> Unit
        }
    }
}
