/*
 * Holds one timetable slot as a serializable row, with optional period, room and teacher fields
 * and two flags.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, in which case canEdit becomes true.
 */
@Serializable
data class TimetableEntryRow(
    val id: String,
    val day: Int,
    val period: Int? = null,
    val time: String,
    val subject: String,
    val room: String? = null,
    val teacherId: String? = null,
    val teacher: String? = null,
    val allowActivity: Boolean = false,
    val canEdit: Boolean = true
)
