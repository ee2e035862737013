package com.valtanex.app.network

/**
 * The one setting that points the app's servers at another host, such as the stand-in of stubs/:
 * the system property "app.server" (for example http://127.0.0.1:18080/). Unset, the hosts the
 * code names stay.
 */
object ServerSetting {

    const val PROPERTY = "app.server"

    /** The configured base URL, ending in "/", or null when the setting is unset. */
    fun baseUrl(): String? {
        val value = System.getProperty(PROPERTY)?.trim().orEmpty()
        if (value.isEmpty()) return null
        return if (value.endsWith("/")) value else "$value/"
    }

    /** [url] with [codeHost] replaced by the configured base, or [url] itself when unset. */
    fun rebase(url: String, codeHost: String): String {
        val base = baseUrl() ?: return url
        return if (url.startsWith(codeHost)) base + url.removePrefix(codeHost) else url
    }
}
