/*
 * Shadows DevicePolicyManager's CA certificate calls and app data clearing, and holds back
 * installer and uninstall status receivers until answer is called.
 */
package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.util.Base64
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Stand-in for the device's part of DevicePolicyManager that Robolectric lacks: managed CA
 * certificates and clearing another app's data; and the installer's status answer, which
 * Robolectric sends without a status. Used by DeviceRun and the tests that need it.
 */
@Implements(DevicePolicyManager::class)
class DevicePolicyStandIn : ShadowDevicePolicyManager() {
    private val caCerts = mutableSetOf<String>()

    @Implementation
    protected fun installCaCert(admin: ComponentName?, certBuffer: ByteArray): Boolean {
        val certificate = try {
            CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(certBuffer))
        } catch (_: Exception) {
            return false
        }
        caCerts += Base64.getEncoder().encodeToString(certificate.encoded)
        return true
    }

    @Implementation
    protected fun hasCaCertInstalled(admin: ComponentName?, certBuffer: ByteArray): Boolean =
        Base64.getEncoder().encodeToString(certBuffer) in caCerts

    /** Succeeds for an installed package, fails for an unknown one. */
    @Implementation
    protected fun clearApplicationUserData(
        admin: ComponentName,
        packageName: String,
        executor: Executor,
        listener: DevicePolicyManager.OnClearApplicationUserDataListener,
    ) {
        val installed = try {
            RuntimeEnvironment.getApplication().packageManager.getPackageInfo(packageName, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
        executor.execute { listener.onApplicationUserDataCleared(packageName, installed) }
    }
}

/** Status receivers of committed sessions and uninstalls, answered as Android's installer would. */
object InstallerStandIn {
    private val statusReceivers = LinkedBlockingQueue<IntentSender>()

    fun answer(status: Int) {
        while (true) {
            val receiver = statusReceivers.poll() ?: return
            receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        }
    }

    @Implements(PackageInstaller.Session::class)
    class Session : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            // Android's installer reports to this receiver by itself; here nothing reaches it
            // until answer is called.
            statusReceivers += statusReceiver
        }
    }

    @Implements(PackageInstaller::class)
    class Installer : ShadowPackageInstaller() {
        @Implementation
        override fun uninstall(packageName: String, statusReceiver: IntentSender) {
            statusReceivers += statusReceiver
        }
    }
}
