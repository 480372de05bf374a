/*
 * Keeps the device clock, timezone and date/locale restrictions in line with a stored policy, and
 * acts on the device only when this app is device owner. saveConfig flattens the time config and
 * profile JSON into shared preferences and reapplies the restrictions at once. syncIfDue later
 * reads those preferences, checks the interval, and tries the configured sources in order (NTP
 * servers, an HTTP time endpoint, or Android automatic time) until one succeeds. Server and NTP
 * queries yield a Sample, and applySample compares its offset with the drift threshold before
 * setting the clock. saveResult writes each outcome to the same preferences, which appendInventory
 * and statusText read back.
 */
package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.UserManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class TimeSyncManager(private val context: Context) {
    /**
     * Every setting and result lives here, so state carries over between instances and calls.
     */
    private val prefs = context.getSharedPreferences("mdm", Context.MODE_PRIVATE)
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)

    /**
     * targetTimeMs is the estimated true time at the moment of receipt, offsetMs is that estimate
     * minus the local clock, and detail is the text used in status messages.
     */
    data class Sample(
        val source: String,
        val targetTimeMs: Long,
        val offsetMs: Long,
        val roundTripMs: Long,
        val detail: String,
    )

    /**
     * Profile values take precedence over the timeConfig defaults for timezone and locale, and a
     * missing key falls back to the same default in both the signature and the stored preference.
     */
    fun saveConfig(timeConfig: JSONObject?, profile: JSONObject?) {
        // Servers are trimmed, blank entries are dropped, and the rest are stored joined by
        // newlines, which the "ntp" branch of syncIfDue splits again.
        val servers = buildList {
            val array = timeConfig?.optJSONArray("ntp_servers") ?: JSONArray()
            for (i in 0 until array.length()) {
                array.optString(i).trim().takeIf { it.isNotBlank() }?.let(::add)
            }
        }.joinToString("\n")

        // A changed signature resets the last attempt so the new config is synced at once
        val signature = listOf(
            timeConfig?.optString("source_primary", "ntp"),
            timeConfig?.optString("source_fallback1", "server"),
            timeConfig?.optString("source_fallback2", "android"),
            servers,
            timeConfig?.optInt("interval_minutes", 60),
            timeConfig?.optLong("drift_threshold_ms", 2000L),
            timeConfig?.optBoolean("apply_correction", true),
            timeConfig?.optString("server_time_url", ""),
            profile?.optString("timezone_id", timeConfig?.optString("default_timezone", "Europe/Berlin") ?: "Europe/Berlin"),
            profile?.optString("locale", timeConfig?.optString("default_locale", "de-DE") ?: "de-DE"),
            profile?.optBoolean("lock_date_time", true),
            profile?.optBoolean("lock_locale", true),
        ).joinToString("|")

        // This is read before the edit is applied, so the comparison below is against the previous
        // config.
        val oldSignature = prefs.getString("time_config_signature", null)
        val edit = prefs.edit()
            .putString("time_source_primary", timeConfig?.optString("source_primary", "ntp") ?: "ntp")
            .putString("time_source_fallback1", timeConfig?.optString("source_fallback1", "server") ?: "server")
            .putString("time_source_fallback2", timeConfig?.optString("source_fallback2", "android") ?: "android")
            .putString("time_ntp_servers", servers)
            .putInt("time_interval_minutes", timeConfig?.optInt("interval_minutes", 60) ?: 60)
            .putLong("time_drift_threshold_ms", timeConfig?.optLong("drift_threshold_ms", 2000L) ?: 2000L)
            .putBoolean("time_apply_correction", timeConfig?.optBoolean("apply_correction", true) ?: true)
            .putString("time_server_url", timeConfig?.optString("server_time_url", "") ?: "")
            .putString("profile_timezone", profile?.optString("timezone_id", timeConfig?.optString("default_timezone", "Europe/Berlin") ?: "Europe/Berlin") ?: "Europe/Berlin")
            .putString("profile_locale", profile?.optString("locale", timeConfig?.optString("default_locale", "de-DE") ?: "de-DE") ?: "de-DE")
            .putBoolean("profile_lock_date_time", profile?.optBoolean("lock_date_time", true) ?: true)
            .putBoolean("profile_lock_locale", profile?.optBoolean("lock_locale", true) ?: true)
            .putString("time_config_signature", signature)

        if (oldSignature != signature) {
            edit.putLong("time_last_attempt", 0L)
        }
        edit.apply()
        // Runs after apply so that it reads the new lock and timezone values.
        applyProfilePolicy()
    }

    fun syncIfDue(force: Boolean = false): String {
        applyProfilePolicy()
        if (!isDeviceOwner()) {
            saveResult("none", "Device Owner erforderlich", null, success = false)
            return "Zeit: Device Owner erforderlich"
        }
        // The interval is clamped to 5–1440 minutes, so 60 gives 3,600,000 ms and a configured 2
        // becomes 5, or 300,000 ms.
        val intervalMs = prefs.getInt("time_interval_minutes", 60).coerceIn(5, 1440) * 60_000L
        val lastAttempt = prefs.getLong("time_last_attempt", 0L)
        // lastAttempt 0 means never attempted, or reset by a config change in saveConfig.
        // A last attempt in the future (the clock was corrected backwards since) does not count.
        if (!force && lastAttempt > 0L && System.currentTimeMillis() - lastAttempt in 0L until intervalMs) {
            return "Zeit: noch nicht fällig"
        }

        // The attempt is stamped before any source is tried, so a run in which every source fails
        // still waits a full interval unless it is forced.
        prefs.edit().putLong("time_last_attempt", System.currentTimeMillis()).apply()
        // Source names are lowercased, and blank entries, "none" and duplicates are removed,
        // keeping the first position: "NTP", "ntp", "android" becomes ntp, android. An empty list
        // skips the loop and yields the "no source configured" message.
        val sources = listOf(
            prefs.getString("time_source_primary", "ntp").orEmpty(),
            prefs.getString("time_source_fallback1", "server").orEmpty(),
            prefs.getString("time_source_fallback2", "android").orEmpty(),
        ).map { it.lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() && it != "none" }
            .distinct()

        // Try each source in order; the first one that succeeds wins
        val errors = mutableListOf<String>()
        for (source in sources) {
            try {
                // A successful branch returns from syncIfDue itself, and an exception falls to the
                // catch below, which moves on to the next source.
                return when (source) {
                    "android" -> {
                        // No offset is measured here, so saveResult gets null and any stored
                        // offset is removed.
                        enableAndroidAutoTime()
                        saveResult("android", "OK · Android Auto-Time aktiviert", null, success = true)
                        "Zeit: Android Auto-Time"
                    }
                    "server" -> {
                        val url = prefs.getString("time_server_url", "").orEmpty()
                        if (url.isBlank()) throw IllegalStateException("KELVORA-Serverzeit-URL fehlt")
                        val sample = queryServerTime(url)
                        applySample(sample)
                        "Zeit: ${sample.detail}"
                    }
                    "ntp" -> {
                        val servers = prefs.getString("time_ntp_servers", "").orEmpty()
                            .lines().map { it.trim() }.filter { it.isNotBlank() }
                        if (servers.isEmpty()) throw IllegalStateException("Kein NTP/DC-Server konfiguriert")
                        var lastError: Exception? = null
                        // Each server is tried in turn, and the first one whose query and
                        // correction both succeed ends the sync. Only the last error is rethrown,
                        // so NTP adds at most one entry to the error list.
                        for (server in servers) {
                            try {
                                val sample = queryNtp(server)
                                applySample(sample)
                                return "Zeit: ${sample.detail}"
                            } catch (e: Exception) {
                                lastError = e
                            }
                        }
                        throw lastError ?: IllegalStateException("Keine NTP-Quelle erreichbar")
                    }
                    else -> {
                        errors += "$source: unbekannt"
                        // continue skips an unknown name without throwing, so it does not add a
                        // second error entry.
                        continue
                    }
                }
            } catch (e: Exception) {
                errors += "$source: ${e::class.java.simpleName}: ${e.message ?: "Fehler"}"
            }
        }
        // An empty error list is possible only when no usable source remained after filtering.
        val status = "Fehler · ${errors.joinToString(" | ").ifBlank { "Keine Zeitquelle konfiguriert" }}"
        saveResult("none", status, null, success = false)
        return "Zeitfehler: ${errors.joinToString(" | ").ifBlank { "Keine Zeitquelle konfiguriert" }}"
    }

    fun appendInventory(json: JSONObject) {
        // Missing values are written as JSONObject.NULL, so the keys are present even before the
        // first sync.
        json.put("time_source", prefs.getString("time_last_source", null) ?: JSONObject.NULL)
        json.put("time_sync_status", prefs.getString("time_last_status", null) ?: JSONObject.NULL)
        // The contains check is needed because getLong needs a default. The offset is absent after
        // a failure or an Android auto-time result, and then reports null.
        if (prefs.contains("time_last_offset_ms")) json.put("time_offset_ms", prefs.getLong("time_last_offset_ms", 0L)) else json.put("time_offset_ms", JSONObject.NULL)
        if (prefs.contains("time_last_success")) json.put("time_last_sync", prefs.getLong("time_last_success", 0L)) else json.put("time_last_sync", JSONObject.NULL)
        // These report the device's current default zone and locale, not the configured profile
        // values.
        json.put("timezone_id", TimeZone.getDefault().id)
        json.put("locale_tag", Locale.getDefault().toLanguageTag())
    }

    fun statusText(): String = prefs.getString("time_last_status", "noch nicht synchronisiert").orEmpty()

    private fun applySample(sample: Sample) {
        val correctionEnabled = prefs.getBoolean("time_apply_correction", true)
        // setTime is refused while automatic time is on, so auto time is switched off when
        // correction is enabled. This happens even when no correction is needed.
        if (correctionEnabled) configureManualClock()
        // The threshold cannot go below 100 ms. With the default of 2000, an offset of -2500 is
        // corrected, while -1500 only gives an "OK" status.
        val threshold = prefs.getLong("time_drift_threshold_ms", 2000L).coerceAtLeast(100L)
        val needsCorrection = abs(sample.offsetMs) >= threshold
        var applied = false
        if (correctionEnabled && needsCorrection) {
            // A failed or refused setTime fails this source, so the next one is tried.
            applied = try {
                dpm.setTime(admin, sample.targetTimeMs)
            } catch (_: Exception) {
                false
            }
            if (!applied) throw IllegalStateException("Zeitkorrektur abgelehnt")
        }
        // The timezone is reapplied because configureManualClock may have just disabled automatic timezone.
        applyProfileTimezone()
        // Yields text such as "KORRIGIERT · <detail> · Offset 2500 ms · RTT 40 ms".
        val status = buildString {
            append(if (applied) "KORRIGIERT" else "OK")
            append(" · ")
            append(sample.detail)
            append(" · Offset ")
            append(sample.offsetMs)
            append(" ms · RTT ")
            append(sample.roundTripMs)
            append(" ms")
        }
        saveResult(sample.source, status, sample.offsetMs, success = true)
    }

    /**
     * Each restriction is set in its own try, so a refusal of one does not block the other or the
     * timezone step. Errors are ignored.
     */
    private fun applyProfilePolicy() {
        if (!isDeviceOwner()) return
        val lockDateTime = prefs.getBoolean("profile_lock_date_time", true)
        val lockLocale = prefs.getBoolean("profile_lock_locale", true)
        try {
            if (lockDateTime) dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME)
            else dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME)
        } catch (_: Exception) {}
        try {
            if (lockLocale) dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_LOCALE)
            else dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_LOCALE)
        } catch (_: Exception) {}
        applyProfileTimezone()
    }

    /**
     * Returns silently when the app is not device owner or the ID is blank.
     */
    private fun applyProfileTimezone() {
        val timezone = prefs.getString("profile_timezone", "Europe/Berlin").orEmpty().trim()
        if (!isDeviceOwner() || timezone.isBlank()) return
        try {
            // Only IDs known to TimeZone are set. An unknown ID is ignored without an error.
            if (timezone in TimeZone.getAvailableIDs()) dpm.setTimeZone(admin, timezone)
        } catch (_: Exception) {}
    }

    private fun enableAndroidAutoTime() {
        if (!isDeviceOwner()) throw SecurityException("Device Owner erforderlich")
        // API level R and above have separate switches for time and zone. Older levels only have
        // setAutoTimeRequired, so the profile zone is set explicitly there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dpm.setAutoTimeEnabled(admin, true)
            dpm.setAutoTimeZoneEnabled(admin, true)
        } else {
            dpm.setAutoTimeRequired(admin, true)
            applyProfileTimezone()
        }
    }

    /**
     * This is the inverse of enableAndroidAutoTime, but it returns silently when the app is not
     * device owner and ignores any refusal.
     */
    private fun configureManualClock() {
        if (!isDeviceOwner()) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dpm.setAutoTimeEnabled(admin, false)
                dpm.setAutoTimeZoneEnabled(admin, false)
            } else {
                dpm.setAutoTimeRequired(admin, false)
            }
        } catch (_: Exception) {}
    }

    private fun saveResult(source: String, status: String, offsetMs: Long?, success: Boolean) {
        val edit = prefs.edit()
            .putString("time_last_source", source)
            .putString("time_last_status", status)
        // Removing the key on a null offset makes the inventory report null instead of a stale
        // offset.
        if (offsetMs != null) edit.putLong("time_last_offset_ms", offsetMs) else edit.remove("time_last_offset_ms")
        // time_last_success moves only on success, so it keeps the time of the last good sync
        // across failures.
        if (success) edit.putLong("time_last_success", System.currentTimeMillis())
        edit.apply()
    }

    /**
     * t0 is taken before the connection is opened, so connection setup counts toward the round
     * trip.
     */
    private fun queryServerTime(urlText: String): Sample {
        val t0 = System.currentTimeMillis()
        val conn = WaltroneTls.openConnection(context, urlText)
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 8000
            val code = conn.responseCode
            // The error stream is read and then discarded, and the non-2xx code is reported as
            // "HTTP <code>".
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            val t3 = System.currentTimeMillis()
            // The body must be a JSON object with a long utc_ms field. Otherwise the JSON
            // exception fails this source.
            val serverUtc = JSONObject(body).getLong("utc_ms")
            // For example, t0=1000, t3=1200 and utc_ms=5000 give a round trip of 200, a target of
            // 5100 and an offset of 3900.
            val roundTrip = (t3 - t0).coerceAtLeast(0L)
            // Server time is assumed to lie in the middle of the round trip
            val targetTime = serverUtc + roundTrip / 2
            return Sample("server", targetTime, targetTime - t3, roundTrip, "KELVORA Server")
        } finally {
            conn.disconnect()
        }
    }

    // Simple SNTP client request (mode 3, version 3)
    private fun queryNtp(host: String): Sample {
        // A failed name lookup throws here and counts as a failure of this server in syncIfDue.
        val address = InetAddress.getByName(host)
        val buffer = ByteArray(48)
        buffer[0] = 0x1b
        val t0 = System.currentTimeMillis()
        // Writes the client transmit time into the request's transmit timestamp field at byte 40.
        writeTimestamp(buffer, 40, t0)
        DatagramSocket().use {
            // A reply missing for 3 s raises a socket timeout, which the server loop in syncIfDue
            // records as that server's error.
            it.soTimeout = 3000
            it.send(DatagramPacket(buffer, buffer.size, address, 123))
            val response = DatagramPacket(ByteArray(48), 48)
            it.receive(response)
            val t3 = System.currentTimeMillis()
            val data = response.data
            // Mode is the low three bits of the first byte, and only server (4) or broadcast (5)
            // replies are accepted. Stratum 0 replies carry no usable time.
            val mode = data[0].toInt() and 7
            val stratum = data[1].toInt() and 0xff
            if (mode != 4 && mode != 5) throw IllegalStateException("Ungültiger NTP-Modus $mode")
            if (stratum == 0) throw IllegalStateException("NTP Stratum 0")
            // Per the NTP packet layout, bytes 32 and 40 hold the server's receive and transmit
            // timestamps.
            val t1 = readTimestamp(data, 32)
            val t2 = readTimestamp(data, 40)
            // Standard SNTP offset: t0 is local send, t1 server receive, t2 server transmit, t3
            // local receive. For example, t0=1000, t1=1600, t2=1610, t3=1020 gives
            // (600 + 590) / 2 = 595 ms.
            val offset = (((t1 - t0) + (t2 - t3)) / 2.0).toLong()
            // The server's processing time is removed, so the example above gives (1020 - 1000) -
            // (1610 - 1600) = 10 ms.
            val roundTrip = ((t3 - t0) - (t2 - t1)).toLong().coerceAtLeast(0L)
            // The target is the local receive time shifted by the offset, so the example gives
            // 1020 + 595 = 1615.
            return Sample("ntp:$host", t3 + offset, offset, roundTrip, "$host · ${address.hostAddress} · Stratum $stratum")
        }
    }

    /**
     * Converts Unix milliseconds to NTP seconds plus a 32-bit fraction. For example, 1500 ms gives
     * whole seconds of 1 + NTP_EPOCH_DELTA and a fraction of 0.5 × 2^32 = 2147483648.
     */
    private fun writeTimestamp(buffer: ByteArray, offset: Int, unixMs: Long) {
        val seconds = unixMs / 1000.0 + NTP_EPOCH_DELTA
        val secondsLong = seconds.toLong()
        write32(buffer, offset, secondsLong)
        write32(buffer, offset + 4, ((seconds - secondsLong) * 4294967296.0).toLong())
    }

    private fun readTimestamp(buffer: ByteArray, offset: Int): Double {
        val seconds = read32(buffer, offset)
        val fraction = read32(buffer, offset + 4)
        // This is the inverse of writeTimestamp and returns Unix milliseconds as a Double, so
        // sub-millisecond fractions survive until the offset is truncated.
        return (seconds - NTP_EPOCH_DELTA) * 1000.0 + fraction * 1000.0 / 4294967296.0
    }

    /**
     * Writes the low 32 bits of value in big-endian order. Higher bits are dropped by the shifts
     * and toByte.
     */
    private fun write32(buffer: ByteArray, offset: Int, value: Long) {
        buffer[offset] = (value ushr 24).toByte()
        buffer[offset + 1] = (value ushr 16).toByte()
        buffer[offset + 2] = (value ushr 8).toByte()
        buffer[offset + 3] = value.toByte()
    }

    /**
     * Each byte is masked with 0xff so that a signed byte such as 0x80 reads as 128 rather than
     * -128, and the result stays a non-negative 32-bit value in a Long.
     */
    private fun read32(buffer: ByteArray, offset: Int): Long =
        ((buffer[offset].toLong() and 0xff) shl 24) or
            ((buffer[offset + 1].toLong() and 0xff) shl 16) or
            ((buffer[offset + 2].toLong() and 0xff) shl 8) or
            (buffer[offset + 3].toLong() and 0xff)

    private fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)

    companion object {
        // The number of seconds between the NTP epoch and the Unix epoch, used to shift between
        // the two timestamp bases.
        private const val NTP_EPOCH_DELTA = 2_208_988_800L
    }
}
