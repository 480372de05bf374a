/*
 * Checks TimeSyncManager against a local SNTP responder whose clock runs 5 s ahead. The first sync
 * is expected to apply the sample and report the stratum and an offset of about 5 s. An unforced
 * call right after is expected to be skipped as not yet due. A forced call then receives a stratum
 * 0 reply and is expected to surface that as an ntp error in both the result and the status text.
 */
package com.example.mdmagent

import com.example.mdmagent.TestDevice.app
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeSyncTest {
    /** Answers one SNTP request per stratum on 127.0.0.2:123, with the server clock 5 s ahead. */
    private fun ntpServer(vararg strata: Int) = DatagramSocket(InetSocketAddress("127.0.0.2", 123)).also { socket ->
        Thread {
            socket.use {
                for (stratum in strata) {
                    val request = DatagramPacket(ByteArray(48), 48)
                    it.receive(request)
                    val reply = ByteArray(48)
                    reply[0] = 0x1c
                    reply[1] = stratum.toByte()
                    // Only whole seconds are written, big-endian, into the four bytes at 32 and at
                    // 40, and the fraction bytes stay zero. The offset the client sees is
                    // therefore cut to somewhere between 4 and 5 s, plus transit time.
                    val seconds = (System.currentTimeMillis() + 5_000) / 1000 + 2_208_988_800L
                    for (offset in listOf(32, 40)) for (i in 0..3) reply[offset + i] = (seconds ushr (24 - 8 * i)).toByte()
                    it.send(DatagramPacket(reply, 48, request.socketAddress))
                }
            }
        }.start()
    }

    @Test
    fun ntpSampleIsAppliedAndAFailingSourceIsReported() {
        TestDevice.makeDeviceOwner()
        val time = TimeSyncManager(app)
        time.saveConfig(JSONObject("""{"ntp_servers":["127.0.0.2"],"drift_threshold_ms":10000,"source_fallback1":"none","source_fallback2":"none"}"""), null)
        // Two replies in order: stratum 2 for the first sync, stratum 0 for the forced one.
        ntpServer(2, 0)
        assertEquals("Zeit: 127.0.0.2 · 127.0.0.2 · Stratum 2", time.syncIfDue())
        // The offset pattern accepts 4xxx or 5xxx ms because of the whole-second timestamps above.
        assertTrue(time.statusText(), Regex("OK · .* · Offset (4|5)\\d\\d\\d ms.*").matches(time.statusText()))
        assertEquals("Zeit: noch nicht fällig", time.syncIfDue())

        // Both fallbacks are set to none, so the error names only the ntp source.
        assertEquals("Zeitfehler: ntp: IllegalStateException: NTP Stratum 0", time.syncIfDue(force = true))
        assertTrue(time.statusText().startsWith("Fehler · ntp"))
    }
}
