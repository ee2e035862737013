/*
 * Wipes the app_prefs store on logout but carries over the remembered username, password, remember
 * flag, login history and app_notice_ entries. It first resets AppNoticeSessionHelper and calls
 * DevicePreferenceStore.preferences. It then snapshots the values to keep, clears the file, and
 * writes the snapshot back in a second edit.
 */
package com.valtanex.app.utils

import android.content.Context

object SessionLogoutHelper {

    private const val APP_PREFS_NAME = "app_prefs"
    private const val KEY_SAVED_USERNAME = "saved_username"
    private const val KEY_SAVED_PASSWORD = "saved_password"
    private const val KEY_REMEMBER_PASSWORD = "remember_password"
    private const val KEY_LOGIN_HISTORY = "login_history"
    private const val APP_NOTICE_KEY_PREFIX = "app_notice_"

    fun clearSessionPreservingLoginMemory(context: Context) {
        AppNoticeSessionHelper.reset()
        DevicePreferenceStore.preferences(context)
        val preferences = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
        val savedUsername = preferences.getString(KEY_SAVED_USERNAME, null)
        val savedPassword = preferences.getString(KEY_SAVED_PASSWORD, null)
        val rememberPassword = preferences.getBoolean(KEY_REMEMBER_PASSWORD, false)
        val loginHistory = preferences.getString(KEY_LOGIN_HISTORY, null)
        // filterKeys builds a new map, so this snapshot still holds the notice entries after the
        // clear below.
        val noticeBackups = preferences.all.filterKeys { it.startsWith(APP_NOTICE_KEY_PREFIX) }

        // Clear and restore are separate apply calls, applied in call order, so the restored
        // values end up present after the wipe.
        preferences.edit().clear().apply()

        // Restore the remembered login data and notice flags after the wipe
        preferences.edit().apply {
            if (savedUsername != null) {
                putString(KEY_SAVED_USERNAME, savedUsername)
            }
            if (savedPassword != null) {
                putString(KEY_SAVED_PASSWORD, savedPassword)
            }
            // Written even when it was never set, so an absent flag comes back as an explicit
            // false.
            putBoolean(KEY_REMEMBER_PASSWORD, rememberPassword)
            if (loginHistory != null) {
                putString(KEY_LOGIN_HISTORY, loginHistory)
            }
            // Only String, Boolean, Int, Long and Float values are re-put, so a notice entry of
            // any other type is not restored.
            noticeBackups.forEach { (key, value) ->
                when (value) {
                    is String -> putString(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Float -> putFloat(key, value)
                }
            }
            apply()
        }
    }
}
