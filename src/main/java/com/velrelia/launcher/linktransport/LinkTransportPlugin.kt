/*
 * Exposes three calls to the web layer: a device display name, a short pairing code hashed from a
 * certificate fingerprint and a token, and HTTPS requests to a local IPv4 service pinned to one
 * certificate's SHA-256. request checks every argument first and rejects early, then runs the
 * network work on a thread pool. Pinned TLS objects are built once per fingerprint and kept in a
 * shared concurrent map, which handleOnDestroy clears after stopping the pool. Trust rests only on
 * the exact leaf certificate hash, checked in both the trust manager and the hostname verifier,
 * not on issuers or host names.
 */
package com.velrelia.launcher.linktransport

import android.os.Build
import android.provider.Settings
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

@CapacitorPlugin(name = "LinkTransport")
class LinkTransportPlugin : Plugin() {
    /**
     * Keeps the socket factory and hostname verifier for one fingerprint together so that both are
     * set on a connection as a pair.
     */
    data class PinnedTls(
        val socketFactory: SSLSocketFactory,
        val hostnameVerifier: HostnameVerifier,
    )

    private val executor = Executors.newCachedThreadPool()
    /**
     * Keys are lowercase 64-character hex, because request lowercases the fingerprint before
     * checking it, so differently cased inputs share one entry.
     */
    private val tlsByFingerprint = ConcurrentHashMap<String, PinnedTls>()

    @PluginMethod
    fun getDeviceName(call: PluginCall) {
        /**
         * DEVICE_NAME is only read from API 25 (N_MR1) on; older devices get null and fall through
         * to the build fields.
         */
        val globalName =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            } else {
                null
            }
        /**
         * A blank or missing global name falls back to manufacturer and model with blank parts
         * dropped, e.g. "Google" and "Pixel 7" give "Google Pixel 7".
         */
        val name =
            globalName?.takeIf { it.isNotBlank() } ?: listOf(
                Build.MANUFACTURER,
                Build.MODEL,
            ).filter { it.isNotBlank() }.joinToString(" ")
        val result = JSObject()
        result.put("name", name)
        call.resolve(result)
    }

    @PluginMethod
    fun derivePairingCode(call: PluginCall) {
        // Lowercasing first lets uppercase hex pass the pattern, which then demands exactly 64 hex
        // digits, i.e. 32 bytes.
        val certificateSha256 = call.getString("certificateSha256")?.lowercase()
        val token = call.getString("token")
        if (certificateSha256 == null ||
            !FINGERPRINT_PATTERN.matches(certificateSha256)
        ) {
            call.reject("Local service certificate fingerprint is invalid")
            return
        }
        // Unlike the fingerprint, the token is not lowercased, and it is hashed as UTF-8 text
        // rather than decoded bytes.
        if (token == null || !TOKEN_PATTERN.matches(token)) {
            call.reject("Local pairing credential is invalid")
            return
        }
        // The domain prefix, the raw fingerprint bytes and the token text are hashed in this
        // order; changing any of them or the order gives a different code.
        val digest =
            MessageDigest.getInstance("SHA-256").apply {
                update(PAIRING_CODE_DOMAIN.toByteArray(Charsets.UTF_8))
                update(decodeHex(certificateSha256))
                update(token.toByteArray(Charsets.UTF_8))
            }.digest()
        // The first 8 digest bytes become 16 uppercase hex digits; masking with 0xff keeps
        // negative bytes from printing as sign-extended FFFFFFxx.
        val hex = digest.take(8).joinToString("") { "%02X".format(it.toInt() and 0xff) }
        val result = JSObject()
        // Splits into four groups of four, e.g. 1A2B3C4D5E6F7081 becomes 1A2B-3C4D-5E6F-7081.
        result.put("code", hex.chunked(4).joinToString("-"))
        call.resolve(result)
    }

    @PluginMethod
    fun request(call: PluginCall) {
        val ip = call.getString("ip")
        val port = call.getInt("port")
        val path = call.getString("path")
        val certificateSha256 = call.getString("certificateSha256")?.lowercase()
        val method = call.getString("method") ?: "GET"
        val body = call.getString("body")
        val timeoutMs = call.getInt("timeoutMs") ?: 15000
        val headers = call.getObject("headers")
        // Only a dotted IPv4 literal is accepted, so host names and IPv6 addresses are rejected.
        if (
            ip == null || !isIpv4(ip) ||
            port == null || port !in 1..65535
        ) {
            call.reject("Local service address is invalid")
            return
        }
        if (path == null || path.isEmpty() || path[0] != '/' || path.contains("://")) {
            call.reject("Local service path is invalid")
            return
        }
        if (certificateSha256 == null || !FINGERPRINT_PATTERN.matches(certificateSha256)) {
            call.reject("Local service certificate fingerprint is invalid")
            return
        }
        // The check is case-sensitive, so "get" is rejected.
        if (method !in ALLOWED_METHODS) {
            call.reject("Local service request method is invalid")
            return
        }
        // Zero would mean no timeout for HttpURLConnection. The limit applies to connect and read
        // separately, so a request can last longer than timeoutMs in total.
        if (timeoutMs !in 1..MAX_TIMEOUT_MS) {
            call.reject("Local service request timeout is invalid")
            return
        }

        executor.execute {
            var connection: HttpsURLConnection? = null
            try {
                // All settings must come before the body write, because getting outputStream opens
                // the connection, and later changes to headers or TLS would fail.
                connection =
                    (URL("https", ip, port, path).openConnection() as HttpsURLConnection).apply {
                        val tls =
                            tlsByFingerprint.computeIfAbsent(certificateSha256) {
                                createPinnedTls(it)
                            }
                        sslSocketFactory = tls.socketFactory
                        hostnameVerifier = tls.hostnameVerifier
                        // With redirects off, a 3xx reply comes back as its status instead of
                        // being followed to another location.
                        instanceFollowRedirects = false
                        useCaches = false
                        connectTimeout = timeoutMs
                        readTimeout = timeoutMs
                        requestMethod = method
                        // Header entries with null values are skipped. setRequestProperty replaces
                        // rather than adds to a header of the same name.
                        headers?.let { requestHeaders ->
                            requestHeaders.keys().forEach { name ->
                                if (!requestHeaders.isNull(name)) {
                                    setRequestProperty(name, requestHeaders.getString(name))
                                }
                            }
                        }
                        if (body != null) {
                            doOutput = true
                            outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                        }
                    }
                // Reading responseCode sends the request. For non-2xx codes the error stream may
                // be null, which leaves an empty body.
                val status = connection.responseCode
                val responseStream =
                    if (status in 200..299) connection.inputStream else connection.errorStream
                val responseBody =
                    responseStream?.use { stream ->
                        readLimited(stream)
                    }.orEmpty()
                val result = JSObject()
                result.put("status", status)
                result.put("body", responseBody)
                call.resolve(result)
            } catch (exception: Exception) {
                // Pin mismatches, oversized responses and timeouts all end here as a rejection
                // carrying the exception's message.
                call.reject(exception.message ?: "Encrypted local request failed", exception)
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * shutdownNow interrupts requests still running before the cache is emptied.
     */
    override fun handleOnDestroy() {
        executor.shutdownNow()
        tlsByFingerprint.clear()
        super.handleOnDestroy()
    }

    // Trusts only the certificate whose SHA-256 matches the paired fingerprint.
    private fun createPinnedTls(fingerprint: String): PinnedTls {
        // The fingerprint was already checked as 64 hex digits, so this yields 32 bytes.
        val expectedFingerprint = decodeHex(fingerprint)
        val trustManager =
            object : X509TrustManager {
                override fun checkClientTrusted(
                    chain: Array<out X509Certificate>?,
                    authType: String?,
                ) {
                    // Always throws, so this context never accepts a client certificate.
                    throw CertificateException("Client certificates are not supported")
                }

                // Only the first certificate in the chain is compared; issuers and the rest of the
                // chain are not examined.
                override fun checkServerTrusted(
                    chain: Array<out X509Certificate>?,
                    authType: String?,
                ) {
                    val certificate =
                        chain?.firstOrNull()
                            ?: throw CertificateException("Local service sent no certificate")
                    verifyCertificate(certificate, expectedFingerprint)
                }

                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
        // The host name argument is ignored; the verifier returns true only when the session's
        // leaf certificate hash matches.
        val hostnameVerifier =
            HostnameVerifier { _, session ->
                val certificate = session.peerCertificates.firstOrNull() as? X509Certificate
                certificate != null &&
                    try {
                        verifyCertificate(certificate, expectedFingerprint)
                        true
                    } catch (_: CertificateException) {
                        false
                    }
            }

        return PinnedTls(
            socketFactory = sslContext.socketFactory,
            hostnameVerifier = hostnameVerifier,
        )
    }

    private fun verifyCertificate(
        certificate: X509Certificate,
        expectedFingerprint: ByteArray,
    ) {
        // Hashes the full DER-encoded certificate, so a reissued certificate fails even with the
        // same key.
        val actualFingerprint =
            MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
        // isEqual compares in constant time.
        if (!MessageDigest.isEqual(actualFingerprint, expectedFingerprint)) {
            throw CertificateException("Local service certificate changed; pair the device again")
        }
    }

    /**
     * Reads in 16 KiB chunks and checks the total before writing, so output never grows past the
     * limit: exactly 16777216 bytes passes, one more throws.
     */
    private fun readLimited(stream: InputStream): String {
        val output = ByteArrayOutputStream()
        var total = 0
        val buffer = ByteArray(16_384)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            total += read
            if (total > MAX_RESPONSE_BYTES) {
                throw Exception("Local service response is too large")
            }
            output.write(buffer, 0, read)
        }
        // Always decoded as UTF-8, whatever the response's content type.
        return output.toString(Charsets.UTF_8.name())
    }

    /**
     * Expects even-length hex; both callers pass strings already matched against the 64-digit
     * pattern.
     */
    private fun decodeHex(value: String): ByteArray =
        ByteArray(value.length / 2) { index ->
            value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }

    private fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 &&
            parts.all { part ->
                part.isNotEmpty() &&
                    part.length <= 3 &&
                    part.all(Char::isDigit) &&
                    part.toInt() in 0..255
            }
    }

    companion object {
        /**
         * 16 MiB, i.e. 16777216 bytes.
         */
        private const val MAX_RESPONSE_BYTES = 16 * 1024 * 1024
        private const val MAX_TIMEOUT_MS = 120_000
        /**
         * Hashed before the fingerprint in every pairing code, so changing it changes all codes.
         */
        private const val PAIRING_CODE_DOMAIN = "sample-link-pair-v3\u0000"
        private val ALLOWED_METHODS = setOf("GET", "POST", "PUT", "DELETE")
        private val FINGERPRINT_PATTERN = Regex("^[0-9a-f]{64}$")
        private val TOKEN_PATTERN = Regex("^[0-9a-f]{64}$")
    }
}
