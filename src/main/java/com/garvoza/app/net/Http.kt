/*
 * Sends GET and JSON POST requests through HttpURLConnection and returns the response body as
 * text. Both entry points set timeouts and headers, then hand the connection to readResponse.
 * readResponse reads the status, chooses the normal or error stream, decodes it as UTF-8 and
 * throws HttpException for any status outside 200 to 299. The finally blocks disconnect even when
 * an exception is thrown.
 */
package com.garvoza.app.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Kleine HTTP-helper op basis van HttpURLConnection. */
object Http {

    fun get(url: String, headers: Map<String, String> = emptyMap(), readTimeoutMs: Int = 30000): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 20000
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("Accept", "application/json")
            // Caller headers are set after the default Accept, so a caller-supplied Accept
            // replaces it.
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            readResponse(conn)
        } finally {
            conn.disconnect()
        }
    }

    /** Gooit [HttpException] met ruwe status + body bij een antwoord buiten 2xx. */
    @Throws(IOException::class)
    fun postJson(url: String, json: String, headers: Map<String, String> = emptyMap(), readTimeoutMs: Int = 60000): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 20000
            conn.readTimeout = readTimeoutMs
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // The body must be written before readResponse, because reading responseCode sends the
            // request.
            conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            readResponse(conn)
        } finally {
            conn.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun readResponse(conn: HttpURLConnection): String {
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { s -> s.bufferedReader(Charsets.UTF_8).use { it.readText() } } ?: ""
        // The body is read before throwing, so the exception carries the server's error text.
        if (code !in 200..299) throw HttpException(code, text)
        return text
    }
}
