/*
 * Serializable outcome of an import: success and applied flags, issues, optional school, stats,
 * change notes and credentials.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * On decoding, fields with defaults may be absent, but stats has no default and is required.
 */
@Serializable
data class ImportResult(
    val ok: Boolean,
    val applied: Boolean,
    val errors: List<ImportIssue> = emptyList(),
    val warnings: List<ImportIssue> = emptyList(),
    val school: ImportSchool? = null,
    val stats: ImportStats,
    val changes: List<String> = emptyList(),
    val credentials: List<ImportCredential> = emptyList(),
)
