/*
 * Holds the server URL and enrollment token from the provisioning admin extras in the "mdm" prefs
 * until autoEnroll can register with them. capture stores the pair only when both are non-blank,
 * but passes the TLS bootstrap extras on to WaltroneTls in any case. hasPending then reports
 * whether a token is waiting.
 */
package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle

/**
 * Hält die Registrierungsdaten aus den Provisioning-Extras, bis die Einrichtung abgeschlossen ist.
 */
object ProvisioningStore {
    private const val KEY_SERVER = "pending_server_url"
    private const val KEY_TOKEN = "pending_enrollment_token"

    @Suppress("DEPRECATION")
    fun capture(context: Context, intent: Intent) {
        // Without the admin extras bundle nothing is stored, not even the bootstrap values.
        val extras = intent.getParcelableExtra<PersistableBundle>(
            DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
        ) ?: return
        val server = extras.getString("server_url")
        val token = extras.getString("enrollment_token")
        if (!server.isNullOrBlank() && !token.isNullOrBlank()) {
            prefs(context).edit().putString(KEY_SERVER, server).putString(KEY_TOKEN, token).apply()
        }
        WaltroneTls.captureBootstrap(
            context,
            extras.getString("https_server"),
            extras.getString("ca_bootstrap_url"),
            extras.getString("ca_sha256"),
        )
    }

    fun hasPending(context: Context): Boolean = !prefs(context).getString(KEY_TOKEN, null).isNullOrBlank()

    /** Errors reach the caller; the pending values stay for the next attempt. */
    fun autoEnroll(context: Context) {
        val prefs = prefs(context)
        // Does nothing unless both values are stored.
        val server = prefs.getString(KEY_SERVER, null) ?: return
        val token = prefs.getString(KEY_TOKEN, null) ?: return
        AgentClient(context).register(server, token)
        prefs.edit().remove(KEY_SERVER).remove(KEY_TOKEN).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("mdm", Context.MODE_PRIVATE)
}
