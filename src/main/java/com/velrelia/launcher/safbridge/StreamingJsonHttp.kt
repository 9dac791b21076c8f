/*
 * Fetches JSON over HTTP or HTTPS on a small background pool and returns only the fields a
 * projection selects, streaming the body through JsonProjectionReader. fetchProjectedJson
 * validates the plugin call's arguments, builds the ProjectionSpec on the caller's thread, and
 * queues execute. The queued task then resolves or rejects the call. execute returns the status
 * with projected data for 2xx, or the status with a capped error body otherwise. It disconnects
 * unless the body was fully consumed, and stop shuts the pool down.
 */
package com.velrelia.launcher.safbridge

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.PushbackInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class StreamingJsonHttp {
    private val threadCounter = AtomicInteger(0)
    /**
     * With an unbounded queue, ThreadPoolExecutor adds threads beyond the core size only when the
     * queue refuses a task, so at most 2 threads run and extra requests wait in line. Idle core
     * threads end after 30 seconds.
     */
    private val executor = ThreadPoolExecutor(
        2,
        4,
        30L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { runnable ->
            Thread(runnable, "streaming-json-http-${threadCounter.incrementAndGet()}").apply {
                // Daemon threads do not keep the process alive.
                isDaemon = true
            }
        },
    ).apply { allowCoreThreadTimeOut(true) }

    fun fetchProjectedJson(call: PluginCall) {
        val url = call.getString("url", null)
        val projectionJson = call.getObject("projection", null)
        if (url.isNullOrBlank() || projectionJson == null) {
            call.reject("Must provide url and projection")
            return
        }
        val spec = try {
            ProjectionSpec.fromJsonObject(projectionJson)
        } catch (error: Throwable) {
            // Only Exception subclasses are passed as the cause. Other throwables reject with just
            // their message.
            call.reject(error.message ?: "Invalid projection specification", error as? Exception)
            return
        }
        // An empty token is treated as no token, so no Authorization header is sent.
        val bearerToken = call.getString("bearerToken", null)?.takeIf { it.isNotEmpty() }
        val connectTimeoutMs = call.getInt("connectTimeoutMs", null)
            ?: DEFAULT_CONNECT_TIMEOUT_MS
        val readTimeoutMs = call.getInt("readTimeoutMs", null)
            ?: DEFAULT_READ_TIMEOUT_MS
        // The limit is clamped to 1..DEFAULT_MAX_OUTPUT_CHARS. For example, 0 becomes 1, and
        // anything above the default becomes the default.
        val maxOutputChars = (
            call.getInt("maxOutputChars", null)
                ?: JsonProjectionReader.DEFAULT_MAX_OUTPUT_CHARS
            ).coerceIn(
            1,
            JsonProjectionReader.DEFAULT_MAX_OUTPUT_CHARS,
        )
        try {
            executor.execute {
                try {
                    call.resolve(
                        execute(
                            url = url,
                            bearerToken = bearerToken,
                            connectTimeoutMs = connectTimeoutMs,
                            readTimeoutMs = readTimeoutMs,
                            fields = spec,
                            maxOutputChars = maxOutputChars,
                        ),
                    )
                } catch (error: Throwable) {
                    call.reject(error.message ?: error.javaClass.simpleName, error as? Exception)
                }
            }
        } catch (error: Throwable) {
            // This catch handles execute refusing the task, which happens once stop has shut the
            // pool down.
            call.reject(error.message ?: error.javaClass.simpleName, error as? Exception)
        }
    }

    fun stop() {
        // shutdownNow interrupts running fetches and removes queued tasks without running them.
        executor.shutdownNow()
    }

    internal fun execute(
        url: String,
        bearerToken: String?,
        connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
        fields: ProjectionSpec.Fields,
        maxOutputChars: Int = JsonProjectionReader.DEFAULT_MAX_OUTPUT_CHARS,
    ): JSObject {
        val parsedUrl = try {
            URL(url)
        } catch (error: Exception) {
            // A malformed URL is reported as IllegalArgumentException, which the task turns into a
            // rejection with this message.
            throw IllegalArgumentException("Invalid request URL", error)
        }
        val protocol = parsedUrl.protocol.lowercase(Locale.ROOT)
        require(protocol == "http" || protocol == "https") {
            "Unsupported request protocol: $protocol"
        }

        val connection = parsedUrl.openConnection() as HttpURLConnection
        var closeAfterResponse = true
        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Encoding", "gzip")
            if (bearerToken != null) {
                connection.setRequestProperty("Authorization", "Bearer $bearerToken")
                // Redirects are not followed when a token is set, so the token is sent only to the
                // requested host. A 3xx comes back through the error path with its status.
                connection.instanceFollowRedirects = false
            } else {
                connection.instanceFollowRedirects = true
            }
            // Timeouts are clamped: connect to 1–120 s and read to 1–300 s. For example, 500 ms
            // becomes 1000 ms.
            connection.connectTimeout = connectTimeoutMs.coerceIn(
                1_000,
                120_000,
            )
            connection.readTimeout = readTimeoutMs.coerceIn(1_000, 300_000)

            val status = connection.responseCode
            // A missing Content-Encoding is null, which compares unequal, so the body is read as
            // plain bytes.
            val gzipped = connection.contentEncoding.equals("gzip", ignoreCase = true)
            if (status in 200..299) {
                // The body is unzipped here because gzip was requested through an explicitly set
                // Accept-Encoding header.
                val stream = connection.inputStream.let { input ->
                    if (gzipped) java.util.zip.GZIPInputStream(input, 16 * 1024) else input
                }
                val data = stream.reader(Charsets.UTF_8).use { reader ->
                    JsonProjectionReader(reader, maxOutputChars).readRootObject(fields)
                }
                // The body was fully consumed, so the connection may be reused.
                closeAfterResponse = false
                return JSObject().put("status", status).put("data", data)
            }

            // If there is no error stream, the input stream is tried. If that throws too, the body
            // is empty and counts as complete.
            val errorStream = connection.errorStream ?: try {
                connection.inputStream
            } catch (ignored: Exception) {
                null
            }
            val errorBody = if (errorStream == null) {
                Pair("", true)
            } else {
                errorStream.use { stream -> readCappedErrorBody(stream, gzipped) }
            }
            // Only a completely read error body leaves the connection reusable.
            closeAfterResponse = !errorBody.second
            return JSObject()
                .put("status", status)
                .put("errorBody", errorBody.first)
        } finally {
            if (closeAfterResponse) connection.disconnect()
        }
    }

    /** Reads at most [MAX_ERROR_BYTES] bytes; the flag tells whether the body ended within that cap. */
    private fun readCappedErrorBody(stream: InputStream, gzipped: Boolean): Pair<String, Boolean> {
        // Peeking one byte keeps an empty body away from GZIPInputStream, whose constructor reads
        // the gzip header and would fail on empty input.
        val mayBeEmpty = PushbackInputStream(stream, 1)
        val first = mayBeEmpty.read()
        if (first == -1) return Pair("", true)
        mayBeEmpty.unread(first)
        val input = if (gzipped) {
            java.util.zip.GZIPInputStream(mayBeEmpty, 4096)
        } else {
            mayBeEmpty
        }
        return input.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            // Each read asks for no more than the room left under the cap. After 65000 bytes, for
            // example, at most 536 more are requested.
            while (output.size() < MAX_ERROR_BYTES) {
                val count = stream.read(
                    buffer,
                    0,
                    minOf(buffer.size, MAX_ERROR_BYTES - output.size()),
                )
                if (count < 0) {
                    return@use Pair(String(output.toByteArray(), Charsets.UTF_8), true)
                }
                output.write(buffer, 0, count)
            }
            // Once the cap is reached, one extra read decides completeness. That byte is
            // discarded, so a body of exactly the cap still counts as complete.
            val complete = stream.read() == -1
            Pair(String(output.toByteArray(), Charsets.UTF_8), complete)
        }
    }

    companion object {
        private const val DEFAULT_CONNECT_TIMEOUT_MS = 15_000
        private const val DEFAULT_READ_TIMEOUT_MS = 30_000
        /**
         * When the body is gzipped, the cap counts decompressed bytes. Decoding the bytes at the
         * cap can cut a multi-byte UTF-8 character.
         */
        private const val MAX_ERROR_BYTES = 64 * 1024
    }
}
