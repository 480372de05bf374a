/*
 * Drives the agent on a Robolectric device against an external server and policy file named by
 * system properties. It makes the agent device owner, registers the kiosk packages and sends the
 * provisioning broadcast. It runs the pending jobs twice while answering installs with success,
 * then sends BOOT_COMPLETED. Finally it prints the screen's texts and saves a PNG of it.
 */
package com.example.mdmagent

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.PersistableBundle
import android.widget.TextView
import com.example.mdmagent.TestDevice.app
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * The start run: does Android's part for the agent on a Robolectric device, against the
 * management-server stand-in and chrony that stubs/run-device starts. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevicePolicyStandIn::class, InstallerStandIn.Session::class, InstallerStandIn.Installer::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceRun {
    private fun step(text: String) = println("device: $text")

    private fun status() {
        val agent = AgentClient(app)
        step("  registriert: ${agent.isRegistered}")
        step("  Zeit: ${TimeSyncManager(app).statusText()}")
        step("  Installation: ${agent.installStatus}")
        step("  CA: ${WaltroneTls.managedCaStatus(app)}")
        ShadowLog.getLogsForTag("mdm").forEach { step("  Log: ${it.msg}: ${it.throwable}") }
        ShadowLog.clear()
    }

    @Test
    fun run() {
        val policy = JSONObject(File(System.getProperty("mdm.policy")!!).readText())
        val caDer = File(System.getProperty("mdm.work")!!, "ca.der").readBytes()
        val server = policy.getString("server_url")

        step("Agent wird Device Owner; DEVICE_PROVISIONED=1, USER_SETUP_COMPLETE=1")
        TestDevice.makeDeviceOwner()
        val apps = policy.optJSONObject("kiosk")?.optJSONArray("apps")
        for (i in 0 until (apps?.length() ?: 0)) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = apps!!.getJSONObject(i).getString("package") })
        }

        step("PROFILE_PROVISIONING_COMPLETE mit Admin-Extras an MdmDeviceAdminReceiver")
        val extras = PersistableBundle().apply {
            putString("server_url", server)
            putString("enrollment_token", policy.getString("enrollment_token"))
            putString("https_server", policy.getString("https_server"))
            putString("ca_bootstrap_url", "$server/ca.der")
            putString("ca_sha256", MessageDigest.getInstance("SHA-256").digest(caDer).joinToString("") { "%02X".format(it) })
        }
        app.sendBroadcast(
            Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
                .setComponent(ComponentName(app, MdmDeviceAdminReceiver::class.java))
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras),
        )
        TestDevice.idle()
        step("  Server bevorzugt: ${WaltroneTls.preferredServer(app, server)}")

        var shownStatus = ""
        val installer = {
            InstallerStandIn.answer(PackageInstaller.STATUS_SUCCESS)
            val installStatus = AgentClient(app).installStatus
            if (installStatus != shownStatus) step("  Installationsstatus: $installStatus")
            shownStatus = installStatus
        }
        repeat(2) {
            TestDevice.runPendingJobs(installer, before = { step("JobScheduler startet Job ${it.id}${if (it.isPeriodic) " (periodisch)" else ""}") })
            status()
        }

        step("BOOT_COMPLETED an BootReceiver")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(ComponentName(app, BootReceiver::class.java)))
        TestDevice.idle()
        val launched = shadowOf(app).nextStartedActivity
        step(if (launched != null) "Agent startet ${launched.component?.shortClassName}" else "Agent startet keinen Bildschirm; Launcher öffnet MainActivity")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launched ?: Intent(app, MainActivity::class.java)).setup().get()
        val root = activity.window.decorView
        TestDevice.leafViews(root).filterIsInstance<TextView>().forEach { step("  Bildschirm: ${it.text}") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/device-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        step("Bildschirmfoto: target/device-screen.png")
        status()
    }
}
