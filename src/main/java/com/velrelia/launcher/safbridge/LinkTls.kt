/*
 * Builds and caches TLS settings that tie link connections to one server certificate, named by its
 * SHA-256 fingerprint. configurePinnedLink lowercases the fingerprint, checks it is 64 hex digits,
 * fetches or creates the socket factory and hostname verifier for it, and applies them with a
 * bearer token, no redirects and no caching. The trust manager and hostname verifier both accept a
 * peer only when its first certificate hashes to the pinned bytes. Cache entries stay until clear
 * is called.
 */
package com.velrelia.launcher.safbridge

import java.net.HttpURLConnection
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class LinkTls {
  data class PinnedTls(
    val socketFactory: SSLSocketFactory,
    val hostnameVerifier: HostnameVerifier,
  )

  /**
   * computeIfAbsent on this map creates each fingerprint's TLS settings at most once, even under
   * concurrent calls.
   */
  private val linkTlsByFingerprint = ConcurrentHashMap<String, PinnedTls>()

  fun clear() {
    linkTlsByFingerprint.clear()
  }

  fun configurePinnedLink(
    connection: HttpURLConnection,
    token: String,
    fingerprint: String,
  ) {
    if (connection !is HttpsURLConnection) throw Exception("Link requires encrypted HTTPS")
    // Lowercasing lets upper- and lowercase forms of one fingerprint pass the pattern and share a
    // cache entry.
    val normalizedFingerprint = fingerprint.lowercase(Locale.ROOT)
    if (!LINK_FINGERPRINT_PATTERN.matches(normalizedFingerprint)) {
      throw Exception("Link certificate fingerprint is invalid")
    }
    val tls = linkTlsByFingerprint.computeIfAbsent(normalizedFingerprint) { createPinnedTls(it) }
    connection.sslSocketFactory = tls.socketFactory
    connection.hostnameVerifier = tls.hostnameVerifier
    // With redirects off, a 3xx status reaches LinkClient, which treats it as a failure.
    connection.instanceFollowRedirects = false
    connection.useCaches = false
    connection.setRequestProperty("Authorization", "Bearer $token")
  }

  // Trusts only the server certificate whose SHA-256 digest matches the paired fingerprint.
  private fun createPinnedTls(certificateSha256: String): PinnedTls {
    val expectedSha256 = decodeFingerprint(certificateSha256)
    val trustManagers =
      arrayOf<TrustManager>(
        object : X509TrustManager {
          override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
          ) {
            throw CertificateException("Client certificates are not supported")
          }

          override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
          ) {
            // Only the first certificate in the chain is hashed; its issuer and the rest of the
            // chain are not consulted.
            val certificate =
              chain?.firstOrNull() ?: throw CertificateException("Link sent no certificate")
            verifyLinkCertificate(certificate, expectedSha256)
          }

          // The list is empty because trust rests on the fingerprint, not on any certificate
          // authority.
          override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        },
      )
    val context = SSLContext.getInstance("TLS")
    context.init(null, trustManagers, SecureRandom())
    // The host name is not compared; the session passes exactly when the peer's first certificate
    // matches the pin.
    val hostnameVerifier =
      HostnameVerifier { _, session ->
        val certificate = session.peerCertificates.firstOrNull() as? X509Certificate ?: return@HostnameVerifier false
        try {
          verifyLinkCertificate(certificate, expectedSha256)
          true
        } catch (e: CertificateException) {
          false
        }
      }
    return PinnedTls(context.socketFactory, hostnameVerifier)
  }

  private fun decodeFingerprint(value: String): ByteArray =
    ByteArray(value.length / 2) { value.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

  private fun verifyLinkCertificate(certificate: X509Certificate, expectedSha256: ByteArray) {
    // The digest covers the certificate's full DER encoding, and MessageDigest.isEqual compares it
    // to the pin in constant time.
    val actual = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
    if (!MessageDigest.isEqual(actual, expectedSha256)) {
      throw CertificateException("Link certificate changed; pair the device again")
    }
  }

  companion object {
    /**
     * Applied after lowercasing, so exactly 64 lowercase hex characters are required.
     */
    private val LINK_FINGERPRINT_PATTERN = Regex("^[0-9a-f]{64}$")
  }
}
