/*
 * Serializable record with the same line and message fields as ImportIssue.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportIssueRow(
    val line: Int,
    val message: String,
)
