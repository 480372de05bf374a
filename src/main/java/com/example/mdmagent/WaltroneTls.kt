/*
 * Sets up trust in a private CA certificate for this device-management client and uses it for
 * HTTPS. captureBootstrap downloads the certificate over plain HTTP, accepts it only if its
 * SHA-256 fingerprint matches the expected value, and stores the server URL, the Base64 DER bytes
 * and the fingerprint in shared preferences. verifiedManagedCa re-parses and re-checks that stored
 * certificate each time it is used. The status and install methods put it into the system store as
 * a managed CA when the app is device owner, and openConnection limits HTTPS connections to trust
 * only it. Until a capture succeeds, every other method acts as if no CA exists.
 */
package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

internal object WaltroneTls {
    private const val PREFS = ""
    private const val KEY_HTTPS_SERVER = "https_server"
    private const val KEY_CA_DER_B64 = ""
    /**
     * The fingerprint is stored as 64 uppercase hex characters with no colons, the form that
     * verifiedManagedCa compares against.
     */
    private const val KEY_CA_SHA256 = "https_ca_sha256"

    /** Downloads the CA certificate over HTTP and stores it only if its SHA-256 fingerprint matches. */
    fun captureBootstrap(context: Context, httpsServer: String?, caBootstrapUrl: String?, expectedSha256: String?) {
        val server = (httpsServer ?: "").trim().trimEnd(*charArrayOf())
        val caUrl = (caBootstrapUrl ?: "").trim()
        // For example, 32 colon-separated pairs such as "ab:cd:…" become 64 uppercase hex
        // characters. Any other length makes the next line return.
        val expected = (expectedSha256 ?: "").replace(":", "").trim().uppercase(Locale.ROOT)
        // The CA must come over plain HTTP, so trust depends on the fingerprint check alone; the
        // target server must be HTTPS.
        if (!server.startsWith("https://", ignoreCase = true) || !caUrl.startsWith("http://", ignoreCase = true) || expected.length != 64) return
        val connection = try {
            URL(caUrl).openConnection() as HttpURLConnection
        } catch (_: Exception) {
            return
        }
        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 20_000
            }
            // A non-2xx reply returns without storing anything, and the finally block still
            // disconnects.
            if (connection.responseCode !in 200..299) return
            val certificateBytes = connection.inputStream.use { it.readBytes() }
            // The body must decode as a single X.509 certificate. A parse failure or a failed cast
            // throws and is caught below.
            val certificate = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(certificateBytes)) as X509Certificate
            // An expired or not-yet-valid certificate throws here, so nothing is stored.
            certificate.checkValidity()
            // Each of the 32 digest bytes becomes two uppercase hex digits, giving 64 characters
            // in the same form as expected.
            val actual = MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02X".format(it) }
            if (actual != expected) return
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_HTTPS_SERVER, server)
                .putString(KEY_CA_DER_B64, Base64.encodeToString(certificate.encoded, Base64.NO_WRAP))
                .putString(KEY_CA_SHA256, actual)
                .apply()
        } catch (_: Exception) {
            // Leave the stored configuration unchanged.
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns null if the stored data is blank, cannot be decoded, has expired, is not a CA, or no
     * longer matches its stored fingerprint.
     */
    private fun verifiedManagedCa(context: Context): X509Certificate? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_CA_DER_B64, "") ?: ""
        val expected = (prefs.getString(KEY_CA_SHA256, "") ?: "").uppercase(Locale.ROOT)
        if (stored.isBlank() || expected.length != 64) return null
        return try {
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT))) as X509Certificate
            certificate.checkValidity()
            // basicConstraints is -1 for certificates that are not CAs, so a leaf certificate is
            // rejected.
            if (certificate.basicConstraints < 0) return null
            val actual = MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02X".format(it) }
            if (actual == expected) certificate else null
        } catch (_: Exception) {
            null
        }
    }

    fun managedCaStatus(context: Context): String {
        // The CA check runs before the device-owner check, so a missing CA is reported even on a
        // device-owner device.
        val certificate = verifiedManagedCa(context) ?: return "Nicht aus einem gepr\u00fcften Enrollment-QR vorhanden"
        val manager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)
        if (!manager.isDeviceOwnerApp(context.packageName)) return "Device Owner erforderlich"
        return try {
            // An exception from the policy query is turned into a status string instead of being
            // thrown to the caller.
            if (manager.hasCaCertInstalled(admin, certificate.encoded)) "Installiert und verwaltet" else "Bereit zum Installieren"
        } catch (_: Exception) {
            "Status konnte nicht ermittelt werden"
        }
    }

    /**
     * Unlike managedCaStatus, this reports failures by throwing exceptions.
     */
    fun installEnrollmentCa(context: Context): String {
        val manager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!manager.isDeviceOwnerApp(context.packageName)) throw SecurityException("Device Owner erforderlich")
        val certificate = verifiedManagedCa(context)
            ?: throw IllegalStateException("Kein per Enrollment-QR SHA-256-verifiziertes CA-Zertifikat vorhanden. Ger\u00e4t mit HTTPS-QR integrieren.")
        val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)
        if (manager.hasCaCertInstalled(admin, certificate.encoded)) return "WALTRONE-CA bereits installiert"
        if (!manager.installCaCert(admin, certificate.encoded)) throw IllegalStateException("Android hat CA-Installation abgelehnt")
        // Installation is confirmed by querying again, not just by the boolean result.
        if (!manager.hasCaCertInstalled(admin, certificate.encoded)) throw IllegalStateException("CA-Installation nicht best\u00e4tigt")
        return "WALTRONE-CA erfolgreich als verwaltetes Zertifikat installiert"
    }

    fun preferredServer(context: Context, httpFallback: String): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val https = (prefs.getString(KEY_HTTPS_SERVER, "") ?: "").trim().trimEnd(*charArrayOf())
        val ca = (prefs.getString(KEY_CA_DER_B64, "") ?: "").trim()
        // The stored CA is only checked for being non-blank here, not verified. If the later
        // verification fails, openConnection uses default trust for this server.
        return if (https.startsWith("https://", ignoreCase = true) && ca.isNotBlank()) https else httpFallback.trimEnd(*charArrayOf())
    }

    fun openConnection(context: Context, rawUrl: String): HttpURLConnection {
        val connection = URL(rawUrl).openConnection() as HttpURLConnection
        // Plain HTTP connections are returned without any change.
        if (connection is HttpsURLConnection) configurePinnedCa(context, connection)
        return connection
    }

    private fun configurePinnedCa(context: Context, connection: HttpsURLConnection) {
        // With no verified CA, the connection keeps the platform's default trust.
        val ca = verifiedManagedCa(context) ?: return
        val keyStore = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType()).apply {
            // load(null, null) creates an empty in-memory key store, which is required before
            // adding entries. Because this CA is the only entry, system CAs are not trusted for
            // this connection.
            load(null, null)
            setCertificateEntry("waltrone-mdm-ca", ca)
        }
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }
            .trustManagers
        // Passing null key managers means no client certificate is offered.
        val sslContext = SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }
        connection.sslSocketFactory = sslContext.socketFactory
    }
}
