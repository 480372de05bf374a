/*
 * Tests the kiosk home screen and the end of a maintenance window through MainActivity,
 * KioskManager and MaintenanceReceiver on a Robolectric device. Each test first saves a kiosk
 * config as JSON. The first test then reads the tiles from a freshly built screen. The second test
 * takes the alarm that saving scheduled and delivers its intent by hand.
 */
package com.example.mdmagent

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.Button
import com.example.mdmagent.TestDevice.app
import com.example.mdmagent.TestDevice.dpm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    /**
     * Builds a new MainActivity on every call, so the screen reflects whatever prefs and config
     * are stored at that moment; containers are dropped and only leaf views are returned.
     */
    private fun screen(): List<View> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return TestDevice.leafViews(activity.window.decorView)
    }

    @Test
    fun kioskScreenOrdersTilesByPositionThenLabel() {
        // The expected order is Alpha, Zeit, Atlas, Beta. Alpha has no position and comes first.
        // Zeit (1) comes before Atlas (2) although Atlas sorts first by label. Beta and Atlas
        // share position 2 and are ordered by label.
        KioskManager(app).saveConfig(JSONObject("""{"enabled":true,
            "apps":[{"package":"com.example.b","label":"Beta","position":2},{"package":"com.example.a","label":"Alpha"}],
            "links":[{"title":"Zeit","url":"https://example.com/zeit","position":1},{"title":"Atlas","url":"https://example.com/atlas","position":2}]}"""))
        // Not registered yet: the waiting screen, no tiles.
        assertTrue(screen().none { it is Button })

        // A stored device_token is what this test uses to move the screen from the waiting state
        // to the tile screen.
        TestDevice.prefs.edit().putString("device_token", "tok").apply()
        val buttons = screen().filterIsInstance<Button>()
        assertEquals(listOf("Alpha", "Zeit", "Atlas", "Beta"), buttons.map { it.text.toString() })
        // Index 1 is the Zeit link tile; the click is expected to start an activity whose data is
        // the link URL.
        buttons[1].performClick()
        assertEquals("https://example.com/zeit", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun maintenanceEndsOnlyWhenTheWindowIsOver() {
        TestDevice.makeDeviceOwner()
        val km = KioskManager(app)
        val admin = ComponentName(app, MdmDeviceAdminReceiver::class.java)
        // A window ending one minute from now; saving it is expected to schedule an alarm whose
        // PendingIntent carries END_MAINTENANCE.
        km.saveConfig(JSONObject("""{"enabled":true,"maintenance_until":${System.currentTimeMillis() + 60_000}}"""))
        val alarm = shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm
        // The intent is pulled out of the PendingIntent's shadow so the test can deliver it
        // directly instead of waiting for the alarm.
        val end = shadowOf(alarm!!.operation).savedIntent
        assertEquals("com.example.mdmagent.END_MAINTENANCE", end.action)

        // The window was extended: the alarm finds maintenance still on and leaves it.
        MaintenanceReceiver().onReceive(app, end)
        assertTrue(km.isMaintenanceMode)
        assertNull(shadowOf(app).nextStartedActivity)

        // The window now ended 1 ms ago, so the same alarm intent, delivered again as a copy, must
        // turn maintenance off.
        km.saveConfig(JSONObject("""{"enabled":true,"maintenance_until":${System.currentTimeMillis() - 1}}"""))
        MaintenanceReceiver().onReceive(app, Intent(end))
        assertFalse(km.isMaintenanceMode)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // After maintenance ends, lock task mode may hold only the agent's own package.
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
    }
}
