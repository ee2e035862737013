/*
 * Persists the control button order and hidden set as JSON in the device preferences. Both load
 * and save pass keys through normalize, so callers always get every button exactly once in the
 * order. Unreadable or missing data yields the defaults.
 */
package com.valtanex.app.utils

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object ControlButtonPreferenceStore {
    private const val PREFERENCE_KEY = "scrcpy_control_buttons_v1"

    private val defaultOrder = ControlButtonKey.values().toList()

    fun load(context: Context): ControlButtonPreferences {
        val raw = DevicePreferenceStore.preferences(context).getString(PREFERENCE_KEY, null)
        // A missing or blank entry means nothing was saved, so the defaults are returned.
        if (raw.isNullOrBlank()) return defaults()

        // Any JSON parse failure falls back to the defaults, not an error.
        return runCatching {
            val json = JSONObject(raw)
            val order = json.optJSONArray("order")?.toStringList().orEmpty()
            val hidden = json.optJSONArray("hidden")?.toStringList().orEmpty()
            normalize(order, hidden)
        }.getOrDefault(defaults())
    }

    /**
     * Input is normalized before writing, and the normalized value is returned so the caller holds
     * what was stored.
     */
    fun save(context: Context, preferences: ControlButtonPreferences): ControlButtonPreferences {
        val normalized = normalize(
            preferences.order.map { it.storageKey },
            preferences.hidden.map { it.storageKey }
        )
        val json = JSONObject()
            .put("version", 1)
            .put("order", JSONArray(normalized.order.map { it.storageKey }))
            .put("hidden", JSONArray(normalized.hidden.map { it.storageKey }))

        DevicePreferenceStore.preferences(context)
            .edit()
            .putString(PREFERENCE_KEY, json.toString())
            .apply()
        return normalized
    }

    fun reset(context: Context): ControlButtonPreferences {
        DevicePreferenceStore.preferences(context)
            .edit()
            .remove(PREFERENCE_KEY)
            .apply()
        return defaults()
    }

    fun defaults(): ControlButtonPreferences {
        return ControlButtonPreferences(
            order = defaultOrder,
            hidden = emptySet()
        )
    }

    /**
     * Unknown keys are dropped and duplicates kept at their first place; missing buttons are
     * appended in default order. For example, order ["audio","x","audio"] becomes AUDIO followed
     * by the other ten in declaration order.
     */
    private fun normalize(orderKeys: List<String>, hiddenKeys: List<String>): ControlButtonPreferences {
        val keysByStorageKey = ControlButtonKey.values().associateBy { it.storageKey }
        val orderedKnownKeys = orderKeys.mapNotNull { keysByStorageKey[it] }
            .distinct()
            .toMutableList()

        defaultOrder.forEach { key ->
            if (key !in orderedKnownKeys) {
                orderedKnownKeys.add(key)
            }
        }

        return ControlButtonPreferences(
            order = orderedKnownKeys,
            hidden = hiddenKeys.mapNotNull { keysByStorageKey[it] }.toSet()
        )
    }

    private fun JSONArray.toStringList(): List<String> {
        // Blank or absent entries are skipped, so they never reach normalize.
        return (0 until length()).mapNotNull { index ->
            optString(index).takeIf { it.isNotBlank() }
        }
    }
}
