/*
 * Checks that ProvisioningStore.capture keeps the HTTPS server only when the CA certificate it
 * downloads matches the SHA-256 fingerprint given in the provisioning extras.
 * WaltroneTls.preferredServer is used to observe the result: it returns the given fallback while
 * no server is kept.
 */
package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.PersistableBundle
import com.example.mdmagent.TestDevice.app
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TlsTest {
    @Test
    fun caBootstrapIsKeptOnlyOnAMatchingFingerprint() {
        val der = javaClass.getResourceAsStream("/test-ca.der")!!.readBytes()
        // The fingerprint is written as lowercase hex pairs joined by colons.
        val sha = MessageDigest.getInstance("SHA-256").digest(der).joinToString(":") { "%02x".format(it) }
        FakeServer().use { server ->
            server.routes["/ca.der"] = 200 to der
            fun capture(fingerprint: String) = ProvisioningStore.capture(
                app,
                Intent().putExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                    PersistableBundle().apply {
                        putString("https_server", "https://127.0.0.1:8443")
                        putString("ca_bootstrap_url", server.url + "/ca.der")
                        putString("ca_sha256", fingerprint)
                    },
                ),
            )
            // Turning every 5 into 6 gives a fingerprint that does not match the served
            // certificate; preferredServer must then still return the fallback.
            capture(sha.replace('5', '6'))
            assertEquals("http://fallback", WaltroneTls.preferredServer(app, "http://fallback"))
            // A later capture with the right fingerprint still succeeds, so an earlier mismatch
            // does not block it.
            capture(sha)
            assertEquals("https://127.0.0.1:8443", WaltroneTls.preferredServer(app, "http://fallback"))
        }
    }
}
