/*
 * Device admin receiver that saves provisioning extras from every admin broadcast and leaves
 * enrollment after profile provisioning to the finalization job. When a system update is pending,
 * it records the reported time and requests an immediate sync.
 */
package com.example.mdmagent

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent

class MdmDeviceAdminReceiver : DeviceAdminReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Provisioning-Extras vor der Basisbehandlung sichern.
        ProvisioningStore.capture(context, intent)
        super.onReceive(context, intent)
        if (intent.action == DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE) {
            // Registrierung nicht hier, sondern über den Finalisierungsjob.
            SyncJobService.scheduleProvisioningFinalize(context)
        }
    }

    override fun onSystemUpdatePending(
        context: Context,
        intent: Intent,
        receivedTime: Long
    ) {
        super.onSystemUpdatePending(context, intent, receivedTime)
        try {
            // A failure while recording the pending update is ignored, so the immediate sync below
            // is still scheduled.
            KioskManager(context.applicationContext).noteSystemUpdatePending(receivedTime)
        } catch (_: Exception) {}
        SyncJobService.scheduleImmediate(context.applicationContext)
    }
}
