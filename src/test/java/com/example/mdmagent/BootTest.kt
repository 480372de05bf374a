package com.example.mdmagent

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val app = TestDevice.app

    @Test
    fun bootBeforeSetupCompleteSchedulesOnlyTheFinalizeJob() {
        TestDevice.makeDeviceOwner(setupComplete = false)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, TestDevice.jobs.allPendingJobs.size)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
