/*
 * Hands the asynchronous clear-data result to a waiting thread: success is written into the shared
 * ref before the latch is released, so it is set when await returns.
 */
package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class ClearAppDataListener(
    private val succeeded: Ref.BooleanRef,
    private val latch: CountDownLatch
) : DevicePolicyManager.OnClearApplicationUserDataListener {
    override fun onApplicationUserDataCleared(packageName: String, success: Boolean) {
        succeeded.element = success
        latch.countDown()
    }
}
