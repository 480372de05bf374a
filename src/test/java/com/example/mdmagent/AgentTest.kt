/*
 * Robolectric tests for boot, provisioning, sync and system-update handling. They run against a
 * fake HTTP server that answers enroll with a fixed device id and token. TestDevice provides the
 * app, device policy manager, job scheduler and prefs, and its idle and runPendingJobs helpers run
 * queued work before the assertions. makeDeviceOwner sets up each test, with setupComplete
 * choosing whether Android setup counts as finished.
 */
package com.example.mdmagent

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.PersistableBundle
import com.example.mdmagent.TestDevice.app
import com.example.mdmagent.TestDevice.dpm
import com.example.mdmagent.TestDevice.jobs
import com.example.mdmagent.TestDevice.prefs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentTest {
    /**
     * Only the enroll route is set here; sync routes are added by the tests that need them.
     */
    private val server = FakeServer().apply {
        json("/api/enroll", JSONObject().put("device_id", "dev-1").put("device_token", "tok-1"))
    }
    private val admin = ComponentName(app, MdmDeviceAdminReceiver::class.java)

    @After
    fun stop() = server.close()

    /**
     * Builds the completion broadcast carrying the admin extras bundle that
     * ProvisioningStore.capture reads.
     */
    private fun provisioningIntent() = Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE)
        .setComponent(admin)
        .putExtra(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
            PersistableBundle().apply {
                putString("server_url", server.url)
                putString("enrollment_token", "enrol-secret")
            },
        )

    /**
     * Delivers a boot broadcast straight to BootReceiver, then lets the queued work run.
     */
    private fun boot() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        TestDevice.idle()
    }

    private fun kiosk(config: String) = KioskManager(app).saveConfig(JSONObject(config))

    @Test
    fun bootBeforeSetupCompleteSchedulesOnlyTheFinalizeJob() {
        TestDevice.makeDeviceOwner(setupComplete = false)
        boot()
        // With setup incomplete, boot may queue only the finalize job and must not open the home
        // screen.
        assertEquals(1, jobs.allPendingJobs.size)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bootEnrolsPendingProvisioningLogsAndLaunchesByPrecedence() {
        TestDevice.makeDeviceOwner()
        ProvisioningStore.capture(app, provisioningIntent())
        kiosk("""{"enabled":true,"admin_mode":true,"apps":[{"package":"com.example.notes","label":"Notizen"}]}""")
        boot()
        val deadline = System.currentTimeMillis() + 10_000
        // Enrollment runs on the job's thread, so the test polls the token for up to ten seconds.
        while (!AgentClient(app).isRegistered && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(AgentClient(app).isRegistered)
        assertFalse(ProvisioningStore.hasPending(app))
        assertEquals("enrol-secret", server.bodies("/api/enroll").single().getString("enrollment_token"))
        // Finalizing leaves two jobs: the periodic sync and the immediate sync.
        assertEquals(2, jobs.allPendingJobs.size)
        // Admin mode is cleared at boot, so the kiosk locks to the agent and its allowed app.
        assertEquals(listOf(app.packageName, "com.example.notes"), dpm.getLockTaskPackages(admin).toList())
        val kioskLaunch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, kioskLaunch.component?.className)
        assertTrue(kioskLaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        // Second boot: registered device logs the restart; the user lock wins over the kiosk.
        kiosk("""{"enabled":true,"user_lock":true,"apps":[{"package":"com.example.notes","label":"Notizen"}]}""")
        boot()
        // Reads the entry at index 0 of the log queue, which must be the restart entry.
        val log = JSONArray(prefs.getString("agent_logs", "[]")).getJSONObject(0)
        assertEquals("device_boot_registered", log.getString("event"))
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
        // The user-lock launch carries no CLEAR_TOP flag, unlike the kiosk launch on the first
        // boot.
        assertEquals(0, shadowOf(app).nextStartedActivity.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // During maintenance no kiosk screen is started.
        kiosk("""{"enabled":true,"maintenance_until":${System.currentTimeMillis() + 600_000}}""")
        boot()
        assertNull(shadowOf(app).nextStartedActivity)
        // Maintenance unlocks the device even with the kiosk enabled, so the lock task list is
        // empty.
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
    }

    @Test
    fun provisioningBroadcastThenFinalizeJobEnrolsOnceSetupIsComplete() {
        TestDevice.makeDeviceOwner(setupComplete = false)
        // Sent as a real broadcast, so the admin receiver captures the extras and queues the
        // finalize job.
        app.sendBroadcast(provisioningIntent())
        TestDevice.idle()
        assertTrue(ProvisioningStore.hasPending(app))
        val finalize = jobs.allPendingJobs.single().id

        // Setup still running: the job reschedules itself and enrols nothing.
        TestDevice.runPendingJobs()
        // The rescheduled job keeps its id, so it replaces itself instead of adding a second job.
        assertEquals(listOf(finalize), jobs.allPendingJobs.map { it.id })
        assertFalse(AgentClient(app).isRegistered)

        TestDevice.makeDeviceOwner(setupComplete = true)
        TestDevice.runPendingJobs()
        assertTrue(AgentClient(app).isRegistered)
        // The stored server is the URL from the extras.
        assertEquals(server.url, prefs.getString("server_url", null))
        assertEquals(2, jobs.allPendingJobs.size)
    }

    @Test
    fun syncSendsInventoryAndLogsAndAppliesTheConfig() {
        TestDevice.makeDeviceOwner()
        // Marks the device as registered directly through prefs instead of enrolling.
        prefs.edit().putString("server_url", server.url).putString("device_id", "dev-1")
            .putString("device_token", "tok-1").apply()
        val agent = AgentClient(app)
        agent.queueAgentLog("INFO", "AGENT", "Test", "test_event")
        agent.setInstallStatus("✓ Notizen installiert")

        // A failed sync keeps the queued logs.
        server.routes["/api/sync"] = 500 to ByteArray(0)
        runCatching { agent.sync() }
        assertEquals(1, JSONArray(prefs.getString("agent_logs", "[]")).length())

        // With every time source set to none, the time sync fails, which statusText later shows as
        // an error.
        server.json("/api/sync", JSONObject("""{
            "time_config":{"source_primary":"none","source_fallback1":"none","source_fallback2":"none","interval_minutes":30},
            "profile":{"timezone_id":"Europe/Vienna"},
            "kiosk":{"enabled":true,"apps":[{"package":"com.example.notes","label":"Notizen","position":1}]}}"""))
        agent.sync()
        val sent = server.bodies("/api/sync").last()
        assertEquals("dev-1", sent.getString("device_id"))
        assertEquals("test_event", sent.getJSONArray("logs").getJSONObject(0).getString("event"))
        val inventory = sent.getJSONObject("inventory")
        assertEquals("✓ Notizen installiert", inventory.getString("install_status"))
        // time_sync_status can only come from TimeSyncManager.appendInventory.
        assertTrue(inventory.has("managed_ca") && inventory.has("time_sync_status"))
        assertEquals(0, JSONArray(prefs.getString("agent_logs", "[]")).length())

        // The interval and time zone reach prefs through TimeSyncManager.saveConfig.
        assertEquals(30, prefs.getInt("time_interval_minutes", 0))
        assertEquals("Europe/Vienna", prefs.getString("profile_timezone", null))
        assertTrue(KioskManager(app).isKioskEnabled)
        // An enabled kiosk without admin mode or maintenance locks the device to the agent plus
        // notes.
        assertEquals(listOf(app.packageName, "com.example.notes"), dpm.getLockTaskPackages(admin).toList())
        assertTrue(TimeSyncManager(app).statusText().startsWith("Fehler"))
    }

    @Test
    fun pendingSystemUpdateIsNotedAndSyncsAtOnce() {
        TestDevice.makeDeviceOwner()
        // Automatic updates make a noted update count as maintenance.
        kiosk("""{"system_update":"automatic"}""")
        MdmDeviceAdminReceiver().onReceive(
            app,
            Intent(DeviceAdminReceiver.ACTION_NOTIFY_PENDING_SYSTEM_UPDATE)
                .putExtra(DeviceAdminReceiver.EXTRA_SYSTEM_UPDATE_RECEIVED_TIME, 1_234L),
        )
        assertEquals(1_234L, KioskManager(app).systemUpdatePendingAt)
        assertTrue(KioskManager(app).isUpdateMaintenanceActive)
        // The update notice queues exactly one sync job.
        assertEquals(1, jobs.allPendingJobs.size)

        // Once Android reports no pending update, the note is dropped.
        KioskManager(app).reconcileSystemUpdateAutomation()
        // The test device reports no pending update, so reconciling sets the automatic policy and
        // drops the note.
        assertEquals(android.app.admin.SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, dpm.systemUpdatePolicy?.policyType)
        assertNull(KioskManager(app).systemUpdatePendingAt)
    }
}
