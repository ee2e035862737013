package com.valtanex.app

import com.google.gson.reflect.TypeToken

// Helper for Gson TypeToken
class LoginHistoryTypeToken : TypeToken<List<LoginActivity.LoginHistoryItem>>()
