/*
 * Reads Android's two setup flags from system settings into a Snapshot that counts as complete
 * only when both are set, and isComplete is the shortcut for that check.
 */
package com.example.mdmagent

import android.content.Context
import android.provider.Settings

/**
 * Liest den Einrichtungsstatus von Android aus DEVICE_PROVISIONED und USER_SETUP_COMPLETE.
 */
internal object AndroidSetupState {

    data class Snapshot(
        val deviceProvisioned: Boolean,
        val userSetupComplete: Boolean,
    ) {
        val complete: Boolean
            get() = deviceProvisioned && userSetupComplete

        val description: String
            get() =
                "DEVICE_PROVISIONED=${if (deviceProvisioned) 1 else 0}, " +
                    "USER_SETUP_COMPLETE=${if (userSetupComplete) 1 else 0}"
    }

    fun snapshot(context: Context): Snapshot {
        val resolver = context.contentResolver
        val deviceProvisioned =
            try {
                // A missing setting reads as 0 and any exception as false, so the device is then
                // treated as not provisioned.
                Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0) == 1
            } catch (_: Exception) {
                false
            }
        val userSetupComplete =
            try {
                // If user_setup_complete is absent it defaults to the provisioned value, so a
                // provisioned device without that key counts as complete.
                Settings.Secure.getInt(
                    resolver,
                    "user_setup_complete",
                    if (deviceProvisioned) 1 else 0,
                ) == 1
            } catch (_: Exception) {
                // A failed read mirrors deviceProvisioned, the same default used above.
                deviceProvisioned
            }

        return Snapshot(deviceProvisioned, userSetupComplete)
    }

    fun isComplete(context: Context): Boolean = snapshot(context).complete
}
