/*
 * Runs server commands end to end through a real sync job. Custom shadows for the installer
 * session, the installer and the device policy manager let each test choose the installer's status
 * answer. run serves the commands from the sync route, adds an empty result route for each index,
 * runs the immediate job and reads back every posted result.
 */
package com.example.mdmagent

import android.content.pm.PackageInstaller
import com.example.mdmagent.TestDevice.app
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DevicePolicyStandIn::class, InstallerStandIn.Session::class, InstallerStandIn.Installer::class])
class CommandsTest {
    /**
     * Serves a small body as the APK download; AgentClient copies it without checking its content.
     */
    private val server = FakeServer().apply { routes["/files/app.apk"] = 200 to "APK".toByteArray() }

    @Before
    fun registered() {
        // Each test starts registered, so sync does not return early.
        TestDevice.makeDeviceOwner()
        TestDevice.prefs.edit().putString("server_url", server.url).putString("device_id", "dev-1")
            .putString("device_token", "tok-1").apply()
    }

    @After
    fun stop() = server.close()

    /** Syncs once with [commands]; the installer answers [installerStatus]; returns (ok, message) per command. */
    private fun run(installerStatus: Int, vararg commands: String): List<Pair<Boolean, String>> {
        server.json("/api/sync", JSONObject().put("commands", JSONArray(commands.map { JSONObject(it) })))
        // Result routes are keyed by list index, so each command's id must equal its position.
        commands.indices.forEach { server.json("/api/commands/$it/result", JSONObject()) }
        SyncJobService.scheduleImmediate(app)
        // The block passed to runPendingJobs makes installer results carry installerStatus.
        TestDevice.runPendingJobs({ InstallerStandIn.answer(installerStatus) })
        return commands.indices.map { i ->
            server.bodies("/api/commands/$i/result").single().let { it.getBoolean("ok") to it.getString("message") }
        }
    }

    @Test
    fun commandsRunInTurnAndReportTheirOutcome() {
        val results = run(
            PackageInstaller.STATUS_SUCCESS,
            """{"id":0,"type":"install_apk","url":"${server.url}/files/app.apk","name":"Notizen"}""",
            """{"id":1,"type":"uninstall_app","package":"com.example.notes","name":"Notizen"}""",
            """{"id":2,"type":"clear_app_data","package":"com.example.unknown"}""",
            """{"id":3,"type":"install_ca"}""",
            """{"id":4,"type":"reboot"}""",
        )
        assertEquals(true to "✓ Notizen installiert", results[0])
        assertEquals(true to "✓ Notizen deinstalliert", results[1])
        // Clearing data is expected to fail for this package, which yields the failure message.
        assertEquals(false to "Daten von com.example.unknown konnten nicht gelöscht werden", results[2])
        // For install_ca only the failure flag is checked, because its message comes from
        // WaltroneTls.
        assertEquals(false, results[3].first)
        assertEquals(false to "Unbekannter Befehl: reboot", results[4])
        // The last command's message remains as the install status.
        assertEquals("Unbekannter Befehl: reboot", AgentClient(app).installStatus)
    }

    @Test
    fun installWaitingForTheUserWithoutConfirmationFails() {
        val results = run(
            PackageInstaller.STATUS_PENDING_USER_ACTION,
            """{"id":0,"type":"install_apk","url":"${server.url}/files/app.apk","name":"Notizen"}""",
        )
        // A pending user action ends in failure with the receiver's message instead of the success
        // text.
        assertEquals(false to "Android hat keine Bestätigungsoberfläche bereitgestellt", results[0])
    }
}
