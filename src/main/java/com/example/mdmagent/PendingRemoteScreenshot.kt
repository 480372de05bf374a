/*
 * Value holder for a remote screenshot request: command id, upload token and expiry text.
 */
package com.example.mdmagent

data class PendingRemoteScreenshot(
    val commandId: Int,
    val uploadToken: String,
    val expiresAt: String,
)
