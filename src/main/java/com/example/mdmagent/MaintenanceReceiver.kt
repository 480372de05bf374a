/*
 * Reacts only to broadcasts whose action is END_MAINTENANCE, and other actions return at once. It
 * acts through a KioskManager built on the application context, so nothing keeps the receiver's
 * context.
 */
package com.example.mdmagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reagiert auf END_MAINTENANCE und beendet die Wartung über [KioskManager].
 */
class MaintenanceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != "com.example.mdmagent.END_MAINTENANCE") return
        val appContext = context.applicationContext
        val km = KioskManager(appContext)
        if (!km.isMaintenanceMode) km.endMaintenanceMode(true)
    }
}
