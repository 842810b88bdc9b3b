/*
 * Serializable record pairing an integer line with a message string.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportIssue(
    val line: Int,
    val message: String,
)
