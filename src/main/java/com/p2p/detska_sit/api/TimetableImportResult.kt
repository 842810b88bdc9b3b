/*
 * Holds a timetable import's outcome: the ok and applied flags plus the reported errors, warnings
 * and groups.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Missing error, warning or group lists decode as empty lists, but both flags must be present.
 */
@Serializable
data class TimetableImportResult(
    val ok: Boolean,
    val applied: Boolean,
    val errors: List<ImportIssueRow> = emptyList(),
    val warnings: List<ImportIssueRow> = emptyList(),
    val groups: List<TimetableImportGroup> = emptyList()
)
