/*
 * Serializable report outcome; decoding fills success and message from defaults when missing.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportResult(
    val success: Boolean = true,
    val message: String = ""
)
