/*
 * Turns a PackageInstaller status broadcast into results for a thread waiting on the latch,
 * written through the shared refs. Any status other than pending user action releases the latch at
 * once. For pending user action it shows Android's confirmation screen and returns without
 * releasing, so a later status broadcast has to release it. When no screen is provided, the result
 * becomes a failure and the latch is released.
 */
package com.example.mdmagent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

@Suppress("DEPRECATION")
internal class InstallApkReceiver(
    private val installStatus: Ref.IntRef,
    private val installMessage: Ref.ObjectRef<String>,
    private val userActionRequested: Ref.BooleanRef,
    private val client: AgentClient,
    private val displayName: String,
    private val latch: CountDownLatch
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context?, intent: Intent?) {
        // A missing intent or status extra counts as STATUS_FAILURE, and a missing message becomes
        // "Status <code>".
        installStatus.element = intent?.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        ) ?: PackageInstaller.STATUS_FAILURE
        installMessage.element = intent?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            ?: "Status ${installStatus.element}"
        if (installStatus.element == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Records that the user was asked to confirm, and it stays true even if the status is
            // later turned into a failure.
            userActionRequested.element = true
            client.setInstallStatus("☝ ${displayName} · Installation am Tablet bestätigen")
            val confirmationIntent =
                try {
                    // Android 13 and later use the typed getParcelableExtra. A failed read yields
                    // null and leads into the failure path below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }
                } catch (_: Exception) {
                    null
                }
            if (confirmationIntent != null) {
                confirmationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The activity is started on the main looper with NEW_TASK. If the start throws,
                // the status becomes a failure and the latch is released from there.
                Handler(Looper.getMainLooper()).post {
                    try {
                        client.context.startActivity(confirmationIntent)
                    } catch (e: Exception) {
                        installStatus.element = PackageInstaller.STATUS_FAILURE
                        installMessage.element =
                            "Bestätigungsdialog konnte nicht geöffnet werden: ${e.javaClass.simpleName}"
                        latch.countDown()
                    }
                }
                return
            }
            installStatus.element = PackageInstaller.STATUS_FAILURE
            installMessage.element =
                "Android hat keine Bestätigungsoberfläche bereitgestellt"
        }
        latch.countDown()
    }
}
