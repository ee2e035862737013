/*
 * Captures List<SystemSettingItem> as a runtime type so Gson can parse JSON arrays into it.
 */
package com.valtanex.app

import com.valtanex.app.network.model.SystemSettingItem
import com.google.gson.reflect.TypeToken

class SystemSettingItemListType : TypeToken<List<SystemSettingItem>>()
