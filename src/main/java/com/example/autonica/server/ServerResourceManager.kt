/*
 * Builds server URLs and posts JSON bodies over HttpURLConnection. It returns the status code and
 * body text for the caller to interpret.
 */
package com.example.autonica.server

import com.example.autonica.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's server: its base URL and JSON requests to its endpoints.
 */
object ServerResourceManager {

    /** Setting that points the app at another server, e.g. a stand-in on 127.0.0.1. */
    const val SERVER_PROPERTY = "autonica.server.url"

    /** Base URL, ending in "/". */
    val SERVER: String
        get() = (System.getProperty(SERVER_PROPERTY) ?: BuildConfig.SERVER_URL).let {
            if (it.endsWith("/")) it else "$it/"
        }

    /**
     * Leading slashes are stripped, so "/status" and "status" give the same URL.
     */
    fun apiUrl(name: String): String = SERVER + name.trimStart('/')

    class Response(val statusCode: Int, val body: String)

    suspend fun postJson(endpoint: String, jsonBody: String): Response = withContext(Dispatchers.IO) {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            val statusCode = connection.responseCode
            // Non-2xx bodies come from errorStream, which can be null, and then the body is empty.
            // Connection and I/O exceptions propagate to the caller, and disconnect runs either
            // way.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            Response(statusCode, stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            connection.disconnect()
        }
    }
}
