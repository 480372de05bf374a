package com.example.mdmagent

import android.content.Context
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Verbindung zum Verwaltungsserver: Registrierung, Synchronisierung, Protokoll und Installationsstatus.
 */
class AgentClient(val context: Context) {
    private val prefs = context.getSharedPreferences("mdm", Context.MODE_PRIVATE)

    val isRegistered: Boolean get() = !prefs.getString("device_token", null).isNullOrBlank()

    val installStatus: String get() = prefs.getString("install_status", "").orEmpty()

    fun register(serverUrl: String, enrollmentToken: String) {
        val body = JSONObject()
            .put("enrollment_token", enrollmentToken)
            .put("model", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)
        val answer = post(WaltroneTls.preferredServer(context, serverUrl) + "/api/enroll", body, null)
        prefs.edit()
            .putString("server_url", serverUrl)
            .putString("device_id", answer.getString("device_id"))
            .putString("device_token", answer.getString("device_token"))
            .apply()
    }

    fun queueAgentLog(level: String, category: String, message: String, event: String) = synchronized(LOCK) {
        val logs = pendingLogs().put(
            JSONObject()
                .put("ts", System.currentTimeMillis())
                .put("level", level)
                .put("category", category)
                .put("message", message)
                .put("event", event)
        )
        prefs.edit().putString("agent_logs", logs.toString()).apply()
    }

    fun setInstallStatus(text: String) {
        prefs.edit().putString("install_status", text).apply()
    }

    fun sync() {
        val token = prefs.getString("device_token", null) ?: return
        val base = WaltroneTls.preferredServer(context, prefs.getString("server_url", "").orEmpty())
        val kiosk = KioskManager(context)
        val time = TimeSyncManager(context)
        val inventory = JSONObject()
        time.appendInventory(inventory)
        inventory.put("install_status", installStatus)
            .put("managed_ca", WaltroneTls.managedCaStatus(context))
            .put("system_update_pending_at", kiosk.systemUpdatePendingAt ?: JSONObject.NULL)
        val logs = synchronized(LOCK) { pendingLogs() }
        val body = JSONObject()
            .put("device_id", prefs.getString("device_id", ""))
            .put("inventory", inventory)
            .put("logs", logs)
        val answer = post("$base/api/sync", body, token)
        dropLogs(logs.length())

        time.saveConfig(answer.optJSONObject("time_config"), answer.optJSONObject("profile"))
        kiosk.saveConfig(answer.optJSONObject("kiosk"))
        kiosk.applyDevicePolicy()
        kiosk.reconcileSystemUpdateAutomation()
        time.syncIfDue()
    }

    private fun pendingLogs(): JSONArray = try {
        JSONArray(prefs.getString("agent_logs", null) ?: "[]")
    } catch (_: Exception) {
        JSONArray()
    }

    /** Logs queued while the sync ran stay for the next one. */
    private fun dropLogs(count: Int) = synchronized(LOCK) {
        val logs = pendingLogs()
        val rest = JSONArray()
        for (i in count until logs.length()) rest.put(logs.get(i))
        prefs.edit().putString("agent_logs", rest.toString()).apply()
    }

    private fun post(url: String, body: JSONObject, token: String?): JSONObject {
        val connection = WaltroneTls.openConnection(context, url)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 12_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IllegalStateException("HTTP $code: $text")
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        val LOCK = Any()
    }
}
