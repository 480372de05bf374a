/*
 * Reads and applies the kiosk configuration that sync stores as JSON under "kiosk" in the "mdm"
 * prefs. Each property parses the stored value again, so a fresh instance sees the latest save.
 * When the app is device owner, applyDevicePolicy turns the flags into lock-task packages and a
 * persistent home activity. saveConfig also sets an alarm for the end of a maintenance window. The
 * pending-update note written by noteSystemUpdatePending is cleared by
 * reconcileSystemUpdateAutomation once Android reports no pending update.
 */
package com.example.mdmagent

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kiosk-, Wartungs- und Update-Richtlinien aus der Serverkonfiguration (Prefs "mdm", Schlüssel "kiosk").
 */
class KioskManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("mdm", Context.MODE_PRIVATE)
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)

    data class LauncherApp(val packageName: String, val label: String, val position: Int?)
    data class WebLink(val title: String, val url: String, val position: Int?)

    /**
     * Unparseable stored JSON reads as an empty config, so every flag falls back to off.
     */
    private val config: JSONObject
        get() = try {
            JSONObject(prefs.getString("kiosk", null) ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }

    val isKioskEnabled: Boolean get() = config.optBoolean("enabled", false)
    val isUserLockActive: Boolean get() = config.optBoolean("user_lock", false)
    /**
     * Maintenance is active only while its end time, in epoch milliseconds, lies in the future. A
     * value of 0 or a past time means no maintenance.
     */
    val isMaintenanceMode: Boolean get() = config.optLong("maintenance_until", 0L) > System.currentTimeMillis()
    /**
     * Returns null when no update is noted. contains is checked so that a stored 0 still counts as
     * noted.
     */
    val systemUpdatePendingAt: Long? get() =
        if (prefs.contains("system_update_pending_at")) prefs.getLong("system_update_pending_at", 0L) else null

    // Nur automatische oder zeitgesteuerte Installation sperrt das Gerät für die Update-Wartung.
    val isUpdateMaintenanceActive: Boolean get() =
        systemUpdatePendingAt != null && config.optString("system_update") in setOf("automatic", "windowed")

    /**
     * Replaces the whole stored config. A null section is stored as an empty object.
     */
    fun saveConfig(kiosk: JSONObject?) {
        val value = kiosk ?: JSONObject()
        prefs.edit().putString("kiosk", value.toString()).apply()
        val until = value.optLong("maintenance_until", 0L)
        if (until > System.currentTimeMillis()) {
            // Am Ende des Wartungsfensters prüft der MaintenanceReceiver, ob die Wartung endet.
            val intent = Intent("com.example.mdmagent.END_MAINTENANCE").setClass(context, MaintenanceReceiver::class.java)
            // Request code 0 and the fixed intent give one shared PendingIntent, so setting a new
            // window replaces the earlier alarm instead of adding another.
            val pending = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, until, pending)
        }
    }

    /**
     * Array entries that are not JSON objects are skipped, and missing fields become empty
     * strings.
     */
    fun allowedApps(): List<LauncherApp> = items("apps") {
        LauncherApp(it.optString("package"), it.optString("label"), position(it))
    }.sortedWith(AllowedAppsComparator())

    fun webLinks(): List<WebLink> = items("links") {
        WebLink(it.optString("title"), it.optString("url"), position(it))
    }.sortedWith(WebLinksComparator())

    private fun <T> items(key: String, make: (JSONObject) -> T): List<T> {
        val array = config.optJSONArray(key) ?: JSONArray()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(make) }
    }

    /**
     * Any JSON number is truncated to Int, so 2.7 gives 2. A missing or non-numeric position gives
     * null.
     */
    private fun position(item: JSONObject): Int? = (item.opt("position") as? Number)?.toInt()

    /** Admin mode lasts until the next sync brings the server's value again. */
    fun clearAdminMode() = update { it.put("admin_mode", false) }

    /**
     * Removes the window only locally, then reapplies the policy so that locking returns if the
     * kiosk is on. MainActivity is relaunched only when asked and the kiosk is enabled.
     */
    fun endMaintenanceMode(relaunch: Boolean) {
        update { it.remove("maintenance_until") }
        applyDevicePolicy()
        if (relaunch && isKioskEnabled) launchMain()
    }

    /**
     * Does a read-modify-write on a fresh parse of the stored config.
     */
    private fun update(change: (JSONObject) -> Unit) {
        val value = config
        change(value)
        prefs.edit().putString("kiosk", value.toString()).apply()
    }

    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)

    /**
     * There are two lock levels. A user lock or active update maintenance restricts lock task to
     * this app alone. Otherwise, an enabled kiosk outside maintenance and admin mode also allows
     * the configured apps. For example, user_lock true with apps [notes] yields only the agent
     * package. In both locked cases MainActivity becomes the persistent home, and unlocking clears
     * both settings.
     */
    fun applyDevicePolicy() {
        if (!isDeviceOwner()) return
        val ownOnly = isUserLockActive || isUpdateMaintenanceActive
        val locked = ownOnly || (isKioskEnabled && !isMaintenanceMode && !config.optBoolean("admin_mode", false))
        if (locked) {
            val packages = if (ownOnly) listOf(context.packageName)
            else listOf(context.packageName) + allowedApps().map { it.packageName }
            // distinct removes an allowed app that repeats the agent's own package.
            dpm.setLockTaskPackages(admin, packages.distinct().toTypedArray())
            val home = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(admin, home, ComponentName(context, MainActivity::class.java))
        } else {
            dpm.setLockTaskPackages(admin, emptyArray())
            dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
        }
    }

    fun noteSystemUpdatePending(receivedTime: Long) {
        prefs.edit().putLong("system_update_pending_at", receivedTime).apply()
    }

    /**
     * Any value other than the three known ones passes null, which removes a policy set earlier.
     */
    fun reconcileSystemUpdateAutomation() {
        if (!isDeviceOwner()) return
        val policy = when (config.optString("system_update")) {
            "automatic" -> SystemUpdatePolicy.createAutomaticInstallPolicy()
            // Nachtfenster 02:00–04:00 Uhr.
            "windowed" -> SystemUpdatePolicy.createWindowedInstallPolicy(120, 240)
            "postpone" -> SystemUpdatePolicy.createPostponeInstallPolicy()
            else -> null
        }
        dpm.setSystemUpdatePolicy(admin, policy)
        // The noted update is kept only while Android still reports one pending.
        if (dpm.getPendingSystemUpdate(admin) == null) prefs.edit().remove("system_update_pending_at").apply()
    }

    /**
     * Both entry points open the same activity, which chooses its screen from the current flags.
     */
    fun launchUserLock() = launchMain()

    fun launchUpdateMaintenanceScreen() = launchMain()

    private fun launchMain() {
        context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
