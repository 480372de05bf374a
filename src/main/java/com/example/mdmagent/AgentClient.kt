/*
 * Talks to the management server with JSON POST requests and keeps the agent's state in the "mdm"
 * shared preferences. register stores the device id and bearer token that every later sync needs,
 * and sync returns at once until that token exists. A sync sends inventory and the queued log
 * entries, then drops only the entries it sent. It hands the answer's time and kiosk sections to
 * TimeSyncManager and KioskManager, then runs each server command in turn and posts its result.
 * Installer commands block the calling thread on a latch until Android's status broadcast arrives,
 * for up to ten minutes each.
 */
package com.example.mdmagent

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Verbindung zum Verwaltungsserver: Registrierung, Synchronisierung, Protokoll und Installationsstatus.
 */
class AgentClient(val context: Context) {
    /**
     * KioskManager and ProvisioningStore open the same "mdm" file by name, so keys written here
     * are read there and the other way round.
     */
    private val prefs = context.getSharedPreferences("mdm", Context.MODE_PRIVATE)

    /**
     * The token written by register decides this: null or blank counts as not registered.
     */
    val isRegistered: Boolean get() = !prefs.getString("device_token", null).isNullOrBlank()

    /**
     * Holds the last command outcome text, which the home screen shows and sync sends as
     * inventory. It is empty until something sets it.
     */
    val installStatus: String get() = prefs.getString("install_status", "").orEmpty()

    /**
     * Enrolls with the one-time enrollment token and no bearer token. Any HTTP or JSON failure
     * throws before anything is saved, so a failed call leaves the device unregistered. The given
     * URL is stored rather than the preferred one, so preferredServer is asked again on every
     * sync.
     */
    fun register(serverUrl: String, enrollmentToken: String) {
        val body = JSONObject()
            .put("enrollment_token", enrollmentToken)
            .put("model", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)
        // The answer must carry device_id and device_token, because getString throws if either is
        // missing.
        val answer = post(WaltroneTls.preferredServer(context, serverUrl) + "/api/enroll", body, null)
        prefs.edit()
            .putString("server_url", serverUrl)
            .putString("device_id", answer.getString("device_id"))
            .putString("device_token", answer.getString("device_token"))
            .apply()
    }

    /**
     * Reads and rewrites the JSON queue under LOCK, so concurrent appends and dropLogs in this
     * process never overwrite each other's entries.
     */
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

    /**
     * The order of steps matters. Logs are dropped only after the sync POST returned, so a failed
     * request keeps them for the next run. The config is saved before applyDevicePolicy and
     * reconcileSystemUpdateAutomation read it back from prefs.
     */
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
        // Takes a snapshot under the lock, so entries queued after this point are not sent in this
        // run.
        val logs = synchronized(LOCK) { pendingLogs() }
        val body = JSONObject()
            .put("device_id", prefs.getString("device_id", ""))
            .put("inventory", inventory)
            .put("logs", logs)
        val answer = post("$base/api/sync", body, token)
        dropLogs(logs.length())

        // Missing sections arrive as null; KioskManager.saveConfig then stores an empty object,
        // which switches the kiosk off.
        time.saveConfig(answer.optJSONObject("time_config"), answer.optJSONObject("profile"))
        kiosk.saveConfig(answer.optJSONObject("kiosk"))
        kiosk.applyDevicePolicy()
        kiosk.reconcileSystemUpdateAutomation()
        time.syncIfDue()

        // Server-Befehle nacheinander ausführen; jedes Ergebnis geht an den Server zurück.
        val commands = answer.optJSONArray("commands") ?: JSONArray()
        for (i in 0 until commands.length()) {
            val command = commands.getJSONObject(i)
            // A command that throws becomes a failed result carrying the exception message, so the
            // remaining commands still run. A failing result POST, by contrast, ends the loop and
            // the sync.
            val (ok, message) = try {
                runCommand(command)
            } catch (e: Exception) {
                false to (e.message ?: e.javaClass.simpleName)
            }
            // Each command overwrites the status, so after the loop it holds the last command's
            // message.
            setInstallStatus(message)
            post("$base/api/commands/${command.opt("id")}/result", JSONObject().put("ok", ok).put("message", message), token)
        }
    }

    /**
     * getString throws for a missing url or package, and sync turns that into a failed result. An
     * unknown type fails without throwing.
     */
    private fun runCommand(command: JSONObject): Pair<Boolean, String> = when (val type = command.optString("type")) {
        "install_apk" -> installApk(command.getString("url"), command.optString("name", "App"))
        "uninstall_app" -> uninstallApp(command.getString("package"), command.optString("name", command.getString("package")))
        "clear_app_data" -> clearAppData(command.getString("package"))
        "install_ca" -> true to WaltroneTls.installEnrollmentCa(context)
        "sync_time" -> {
            // force = true runs the time sync regardless of its schedule. Success is judged by the
            // source the sync saved, not by the returned text.
            val text = TimeSyncManager(context).syncIfDue(force = true)
            // A failed time sync is saved with source "none".
            (prefs.getString("time_last_source", "none") != "none") to text
        }
        else -> false to "Unbekannter Befehl: $type"
    }

    /**
     * Streams the download straight into a new full-install session as base.apk, then commits the
     * session and waits for the result broadcast. A non-2xx response throws before anything is
     * written. use closes the session both after commit and on any exception.
     */
    private fun installApk(url: String, name: String): Pair<Boolean, String> {
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            val connection = WaltroneTls.openConnection(context, url)
            try {
                if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode}")
                connection.inputStream.use { input ->
                    session.openWrite("base.apk", 0, -1).use { output ->
                        input.copyTo(output)
                        // fsync flushes the written bytes to storage before the session is
                        // committed.
                        session.fsync(output)
                    }
                }
            } finally {
                connection.disconnect()
            }
            // The commit runs inside awaitInstaller after the receiver is registered, so the
            // status broadcast cannot arrive before something listens for it.
            return awaitInstaller("✓ $name installiert", { status, message, latch ->
                InstallApkReceiver(status, message, Ref.BooleanRef(), this, name, latch)
            }) { session.commit(it) }
        }
    }

    /**
     * Uses the same broadcast-and-wait flow as installApk, with the uninstall call as the
     * operation and no session.
     */
    private fun uninstallApp(packageName: String, name: String): Pair<Boolean, String> =
        awaitInstaller("✓ $name deinstalliert", { status, message, latch ->
            UninstallAppReceiver(status, message, this, name, latch)
        }) { context.packageManager.packageInstaller.uninstall(packageName, it) }

    /**
     * Registers the receiver for a one-off installer status broadcast, starts the operation and waits
     * for its outcome: [okText] on STATUS_SUCCESS, else the receiver's message.
     */
    private fun awaitInstaller(
        okText: String,
        makeReceiver: (Ref.IntRef, Ref.ObjectRef<String>, CountDownLatch) -> BroadcastReceiver,
        start: (IntentSender) -> Unit,
    ): Pair<Boolean, String> {
        // The Refs let the receiver hand status and message back from another thread. Counting
        // down the latch makes those writes visible to this thread after await returns.
        val status = Ref.IntRef()
        val message = Ref.ObjectRef<String>()
        val latch = CountDownLatch(1)
        val receiver = makeReceiver(status, message, latch)
        // The nanoTime suffix makes each action unique, so a late broadcast from an earlier
        // operation cannot reach this receiver.
        val action = "${context.packageName}.STATUS.${System.nanoTime()}"
        // Because the receiver is not exported, other apps cannot send it a matching broadcast.
        context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        try {
            val intent = Intent(action).setPackage(context.packageName)
            // FLAG_MUTABLE lets the installer add its status extras to the intent. Request code 0
            // can be reused because each action string differs.
            val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            start(pending.intentSender)
            // If ten minutes pass without a broadcast, this throws, and sync reports the command
            // as failed.
            if (!latch.await(10, TimeUnit.MINUTES)) throw IllegalStateException("Keine Rückmeldung von Android")
        } finally {
            // The receiver is unregistered on every path, including a timeout and a start call
            // that throws.
            context.unregisterReceiver(receiver)
        }
        val ok = status.element == PackageInstaller.STATUS_SUCCESS
        // Any status other than STATUS_SUCCESS fails with the message the receiver stored, for
        // example STATUS_PENDING_USER_ACTION.
        return ok to if (ok) okText else message.element
    }

    /**
     * Asks the device policy manager to wipe the package's data. The direct executor runs the
     * listener on whichever thread delivers the callback.
     */
    private fun clearAppData(packageName: String): Pair<Boolean, String> {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val succeeded = Ref.BooleanRef()
        val latch = CountDownLatch(1)
        dpm.clearApplicationUserData(
            ComponentName(context, MdmDeviceAdminReceiver::class.java),
            packageName,
            Executor { it.run() },
            ClearAppDataListener(succeeded, latch),
        )
        // The result of the wait is not checked. If no callback arrives within the minute,
        // succeeded stays false and the command is reported as failed.
        latch.await(1, TimeUnit.MINUTES)
        return succeeded.element to
            if (succeeded.element) "Daten von $packageName gelöscht" else "Daten von $packageName konnten nicht gelöscht werden"
    }

    /**
     * Missing or unparseable queue data reads as an empty array, and the next write then replaces
     * the bad value.
     */
    private fun pendingLogs(): JSONArray = try {
        JSONArray(prefs.getString("agent_logs", null) ?: "[]")
    } catch (_: Exception) {
        JSONArray()
    }

    /** Logs queued while the sync ran stay for the next one. */
    private fun dropLogs(count: Int) = synchronized(LOCK) {
        val logs = pendingLogs()
        val rest = JSONArray()
        // For example, with 3 stored entries and count 2, only the entry at index 2 is kept.
        for (i in count until logs.length()) rest.put(logs.get(i))
        prefs.edit().putString("agent_logs", rest.toString()).apply()
    }

    /**
     * Sends body as UTF-8 JSON, with a bearer token when one is given. Any non-2xx code throws
     * with the server's error text. An empty 2xx body becomes an empty object, so callers can
     * still use opt lookups.
     */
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
            // errorStream can be null, and then the text is empty.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IllegalStateException("HTTP $code: $text")
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * One lock serves every instance, because each caller builds its own AgentClient over the
         * same prefs.
         */
        val LOCK = Any()
    }
}
