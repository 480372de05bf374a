/*
 * Provides shared fixtures for the Robolectric tests: access to the current test application and
 * its system services, device-owner setup, main-looper draining, and view flattening. runJob
 * starts SyncJobService for a job id and keeps draining the main looper until the service reports
 * jobFinished. runPendingJobs applies runJob to everything JobScheduler holds. FakeServer is a
 * local HTTP server on a free port that records every request and answers from a path-to-response
 * table.
 */
package com.example.mdmagent

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: the Robolectric device, its jobs, and a JDK HTTP server standing in for the management server. */
object TestDevice {
    /**
     * These are getters, not stored values, so each access asks RuntimeEnvironment again and
     * follows the application of the test currently running.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val dpm get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    val jobs get() = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    val prefs get() = app.getSharedPreferences("mdm", Context.MODE_PRIVATE)

    /**
     * Sets the owner and both provisioning flags together; passing false leaves the flags at 0,
     * which looks like a device still in setup.
     */
    fun makeDeviceOwner(setupComplete: Boolean = true) {
        shadowOf(dpm).setDeviceOwner(ComponentName(app, MdmDeviceAdminReceiver::class.java))
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVICE_PROVISIONED, if (setupComplete) 1 else 0)
        Settings.Secure.putInt(app.contentResolver, "user_setup_complete", if (setupComplete) 1 else 0)
    }

    /**
     * Runs the tasks already queued on the main looper, such as broadcasts and posted callbacks.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The views of a screen without their containers, in layout order. */
    fun leafViews(view: View): List<View> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { leafViews(view.getChildAt(it)) } else listOf(view)

    /** Runs a job through SyncJobService.onStartJob as JobScheduler would, until jobFinished (bounded). */
    fun runJob(jobId: Int, whileWaiting: () -> Unit = {}) {
        val service = Robolectric.buildService(SyncJobService::class.java).create().get()
        // Only the job id is filled in; every other constructor argument is null, 0 or false.
        service.onStartJob(JobParameters(null, null, jobId, null, null, null, 0, false, false, false, null, null, null))
        // Each pass drains the looper, runs the caller's hook and sleeps 5 ms. After 30 s without
        // jobFinished it simply returns, so a hung job fails no assertion here.
        val deadline = System.currentTimeMillis() + 30_000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) {
            idle()
            whileWaiting()
            Thread.sleep(5)
        }
    }

    /** Runs every pending job once, one-shot jobs leaving the schedule as they run. */
    fun runPendingJobs(whileWaiting: () -> Unit = {}, before: (JobInfo) -> Unit = {}) {
        for (job in jobs.allPendingJobs) {
            // One-shot jobs are cancelled before the run, not after. A one-shot job that schedules
            // itself again under the same id while running therefore stays pending.
            if (!job.isPeriodic) jobs.cancel(job.id)
            before(job)
            runJob(job.id, whileWaiting)
        }
    }
}

/** Records each request's path and body; answers from [routes] (path to status and body). */
class FakeServer : AutoCloseable {
    /**
     * The handler runs on the HTTP server's threads, which is why every access to requests below
     * is wrapped in synchronized(requests).
     */
    val requests = mutableListOf<Pair<String, String>>()
    val routes = mutableMapOf<String, Pair<Int, ByteArray>>()
    /**
     * Port 0 lets the OS pick a free port; url reads it back from the started server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            synchronized(requests) { requests += path to exchange.requestBody.readBytes().decodeToString() }
            // A path with no route gets 404 with an empty body.
            val (code, body) = routes[path] ?: (404 to ByteArray(0))
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun json(path: String, body: JSONObject) { routes[path] = 200 to body.toString().toByteArray() }

    /**
     * Every recorded body for the path is parsed as a JSON object, so a request with a non-JSON
     * body makes this throw.
     */
    fun bodies(path: String) = synchronized(requests) { requests.filter { it.first == path }.map { JSONObject(it.second) } }

    override fun close() = server.stop(0)
}
