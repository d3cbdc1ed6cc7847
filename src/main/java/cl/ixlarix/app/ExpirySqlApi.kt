/*
 * Fetches a count of expiring clients by calling two server endpoints in order. Each request sends
 * the WebView's cookies, a device id and the last access target as headers. The first endpoint
 * that returns a 2xx body with a recognised numeric field wins; otherwise the result is null. The
 * HTTP calls block, so this must run off the main thread, as the worker does.
 */
package cl.ixlarix.app

import android.content.Context
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL

object ExpirySqlApi {
    private val ENDPOINTS = listOf(
        "https://vendor-app.example/clientesCRM/api/mobile/expiring_0_3.php",
        "https://vendor-app.example/api/mobile/expiring_0_3.php"
    )

    fun fetchExpiring0To3Count(context: Context): Int? {
        val deviceId = SecurityPrefs.getOrCreateDeviceId(context)
        val target = SecurityPrefs.getLastAccessTarget(context)

        for (endpoint in ENDPOINTS) {
            // Cookies are read per endpoint URL so the WebView login session travels with the
            // request; an empty string means no Cookie header is sent.
            val cookieHeader = CookieManager.getInstance().getCookie(endpoint).orEmpty()
            // A non-2xx reply skips to the next endpoint, but network exceptions propagate to the
            // caller.
            val body = requestJson(endpoint, cookieHeader, deviceId, target.key) ?: continue
            val count = parseCountFromJson(body)
            if (count != null) return count
        }
        return null
    }

    private fun requestJson(
        urlText: String,
        cookieHeader: String,
        deviceId: String,
        accessTargetKey: String
    ): String? {
        val connection = (URL(urlText).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12000
            readTimeout = 12000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "VendorAppAndroid/1.0")
            setRequestProperty("Accept", "application/json,text/plain,*/*")
            setRequestProperty("X-SP-Client", "android-app")
            setRequestProperty("X-SP-Device", deviceId)
            setRequestProperty("X-SP-Access-Target", accessTargetKey)
            setRequestProperty("X-Requested-With", "XMLHttpRequest")
            if (cookieHeader.isNotBlank()) setRequestProperty("Cookie", cookieHeader)
        }

        return try {
            val code = connection.responseCode
            // Returning inside try still runs the finally block, so the connection is disconnected
            // on every path.
            if (code !in 200..299) return null
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun parseCountFromJson(body: String): Int? {
        val keys = listOf(
            """"count_0_3"\s*:\s*(\d{1,6})""",
            """"expiring_0_3"\s*:\s*(\d{1,6})""",
            """"vencen_0_3"\s*:\s*(\d{1,6})""",
            """"count"\s*:\s*(\d{1,6})"""
        )
        // Patterns are tried in order and case-insensitively, so a specific key beats the generic
        // count key; a body holding count_0_3 of 5 and count of 9 gives 5.
        for (pattern in keys) {
            val match = Regex(pattern, RegexOption.IGNORE_CASE).find(body)
            val value = match?.groupValues?.getOrNull(1)?.toIntOrNull()
            if (value != null) return value
        }
        return null
    }
}
