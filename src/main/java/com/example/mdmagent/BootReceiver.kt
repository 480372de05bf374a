/*
 * On boot or after an app update, decides how the agent starts. Before Android setup is finished
 * it only schedules provisioning finalization. Afterwards it retries a pending enrollment in the
 * background, logs the reboot for a registered device, schedules syncs and reapplies device
 * policy. It then launches at most one of the update-maintenance screen, the user lock or
 * MainActivity.
 */
package com.example.mdmagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Einrichtung noch nicht abgeschlossen: nur die Provisioning-Finalisierung einplanen.
                if (!AndroidSetupState.isComplete(context)) {
                    SyncJobService.scheduleProvisioningFinalize(context)
                    return
                }

                // Ausstehende Provisioning-Registrierung im Hintergrund nachholen.
                if (ProvisioningStore.hasPending(context)) {
                    // autoEnroll runs on its own thread because onReceive runs on the main thread,
                    // and its exceptions are swallowed so they never reach the receiver.
                    Thread {
                        try {
                            ProvisioningStore.autoEnroll(context.applicationContext)
                        } catch (_: Exception) {
                        }
                    }.start()
                }

                // Neustart eines bereits registrierten Geräts protokollieren.
                val agent = AgentClient(context.applicationContext)
                if (agent.isRegistered) {
                    agent.queueAgentLog(
                        "INFO",
                        "AGENT",
                        "Tablet neu gestartet · Registrierung vorhanden · Synchronisierung wird sofort gestartet",
                        "device_boot_registered",
                    )
                }

                // Once setup is complete, both the periodic and an immediate sync are scheduled
                // whether or not the device is registered.
                SyncJobService.schedule(context)
                SyncJobService.scheduleImmediate(context)

                val km = KioskManager(context)
                km.clearAdminMode()
                km.applyDevicePolicy()
                km.reconcileSystemUpdateAutomation()

                // Reihenfolge: Update-Wartung vor Benutzersperre vor Kiosk-Modus.
                if (km.isUpdateMaintenanceActive && km.isDeviceOwner()) {
                    km.launchUpdateMaintenanceScreen()
                } else if (km.isUserLockActive && km.isDeviceOwner()) {
                    km.launchUserLock()
                } else if (km.isKioskEnabled && km.isDeviceOwner() && !km.isMaintenanceMode) {
                    try {
                        // NEW_TASK is required to start an activity from a receiver context, and
                        // CLEAR_TOP clears any activities above an existing MainActivity instead
                        // of stacking a second one on top. A failed start is ignored, so the boot
                        // handling still finishes.
                        val launchIntent = Intent(context, MainActivity::class.java).apply {
                            addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                        }
                        context.startActivity(launchIntent)
                    } catch (_: Exception) {}
                }
            }
        }
    }
}
