package com.torvarix.captain.alert

import android.content.Context
import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Thin POST helper for the alert signals, sent with the stored session cookie.
object CaptainHttp {

    data class Response(val status: Int, val body: String?) {
        /**
         * Only 2xx counts as ok, so STATUS_NO_SESSION (-1) and STATUS_NETWORK_ERROR (0) both read
         * as not ok.
         */
        val ok: Boolean get() = status in 200..299

        /**
         * Null for a missing body or one that isn't a JSON object, such as an HTML error page;
         * parse errors never escape.
         */
        fun json(): JSONObject? = try {
            body?.let { JSONObject(it) }
        } catch (_: Exception) {
            null
        }
    }

    private const val TAG = "CaptainAlert"
    private const val TIMEOUT_MS = 10_000

    // Returned when no API URL or session cookie is stored.
    const val STATUS_NO_SESSION = -1

    // Transport-error sentinel (no HTTP response at all). 0 is never a real
    // HTTP status.
    const val STATUS_NETWORK_ERROR = 0

    // Single attempt. postJson() wraps this with one retry on a
    // transport error.
    private fun postOnce(context: Context, path: String, payload: JSONObject): Response {
        val baseUrl = SessionStore.apiUrl(context)
        val cookie = SessionStore.cookie(context)
        // Checked before any connection opens, so a missing session makes no network attempt and
        // postJson() never retries it.
        if (baseUrl == null || cookie == null) return Response(STATUS_NO_SESSION, null)

        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                useCaches = false
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cookie", cookie)
                setRequestProperty("x-torvarix-client", "captain-app")
                // Each attempt closes its connection, so a retry never reuses the one that just
                // failed.
                setRequestProperty("Connection", "close")
            }

            connection.outputStream.use {
                it.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null; body is then null.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }
            Log.i(TAG, "POST $path -> $status")
            Response(status, body)
        } catch (error: IOException) {
            // No HTTP response at all — unknown delivery state.
            Log.w(TAG, "POST $path failed: ${error.message}")
            Response(STATUS_NETWORK_ERROR, null)
        } finally {
            connection?.disconnect()
        }
    }

    // One retry on a transport error (no HTTP response at all); any HTTP
    // response is returned as is.
    fun postJson(context: Context, path: String, payload: JSONObject): Response {
        val first = postOnce(context, path, payload)
        // Only status 0 is retried. The first request may already have reached the server, so the
        // payload can arrive twice.
        if (first.status != STATUS_NETWORK_ERROR) return first
        Log.i(TAG, "POST $path retrying on a fresh connection")
        return postOnce(context, path, payload)
    }
}
