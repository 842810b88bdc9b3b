/*
 * Serializable timetable group tied to its school; limited becomes false when the field is missing
 * from input.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class TimetableGroup(
    val id: String,
    val name: String,
    val type: String,
    val schoolId: String,
    val schoolName: String,
    val limited: Boolean = false,
)
