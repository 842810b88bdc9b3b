/*
 * Serializable import totals: an ImportCounts for each of teachers, students, parents and groups,
 * plus plain integers for removed memberships and lessons.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportStats(
    val teachers: ImportCounts,
    val students: ImportCounts,
    val parents: ImportCounts,
    val groups: ImportCounts,
    val removedMemberships: Int,
    val lessons: Int,
)
