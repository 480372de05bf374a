/*
 * Runs background work on a plain thread: job 3 finalizes provisioning, and the other ids run one
 * sync. Finalizing waits for Android setup by rescheduling itself every 30 seconds. Once setup is
 * complete, it enrolls any pending registration and schedules the 15-minute periodic sync plus an
 * immediate one. Failures are only logged, and jobFinished is told not to reschedule.
 */
package com.example.mdmagent

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.util.Log

/**
 * Führt Synchronisierung und Provisioning-Finalisierung im Hintergrund aus.
 */
class SyncJobService : JobService() {
    /**
     * Returns true because the work continues on the thread, which calls jobFinished when done.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        val context = applicationContext
        Thread {
            try {
                if (params.jobId == JOB_FINALIZE) finalizeProvisioning(context) else AgentClient(context).sync()
            } catch (e: Exception) {
                Log.w("mdm", "Job ${params.jobId} fehlgeschlagen", e)
            }
            jobFinished(params, false)
        }.start()
        return true
    }

    /**
     * Asks to be rescheduled when stopped; the running thread is not interrupted.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    private fun finalizeProvisioning(context: Context) {
        // Registrierung erst nach abgeschlossener Android-Einrichtung.
        if (!AndroidSetupState.isComplete(context)) {
            scheduleProvisioningFinalize(context, FINALIZE_RETRY_MS)
            return
        }
        // Enrollment runs before the syncs are scheduled, so the first sync already has a device
        // token.
        if (ProvisioningStore.hasPending(context)) ProvisioningStore.autoEnroll(context)
        schedule(context)
        scheduleImmediate(context)
    }

    companion object {
        private const val JOB_SYNC = 1
        private const val JOB_SYNC_NOW = 2
        private const val JOB_FINALIZE = 3
        /**
         * 15 minutes is also the smallest periodic interval JobScheduler accepts.
         */
        private const val SYNC_INTERVAL_MS = 15 * 60_000L
        private const val FINALIZE_RETRY_MS = 30_000L

        fun schedule(context: Context) =
            submit(context, builder(context, JOB_SYNC).setPeriodic(SYNC_INTERVAL_MS))

        fun scheduleImmediate(context: Context) =
            submit(context, builder(context, JOB_SYNC_NOW).setOverrideDeadline(0L))

        /**
         * Using the same delay as both the minimum latency and the deadline pins the run to
         * delayMs.
         */
        fun scheduleProvisioningFinalize(context: Context, delayMs: Long = 0L) =
            submit(context, builder(context, JOB_FINALIZE).setMinimumLatency(delayMs).setOverrideDeadline(delayMs))

        private fun builder(context: Context, id: Int) =
            JobInfo.Builder(id, ComponentName(context, SyncJobService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

        private fun submit(context: Context, builder: JobInfo.Builder) {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // Scheduling an id that already exists replaces that job, so repeated calls do not
            // pile up duplicates.
            scheduler.schedule(builder.build())
        }
    }
}
