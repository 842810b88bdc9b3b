/*
 * Describes one calendar entry as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from decoded input and then become null or false.
 */
@Serializable
data class CalendarEvent(
    val id: String,
    val day: Int,
    val start: Int,
    val end: Int,
    val time: String,
    val title: String,
    val period: Int? = null,
    val groupName: String,
    val groupType: String,
    val teacher: String? = null,
    val room: String? = null,
    val allowActivity: Boolean = false,
    val canSetException: Boolean = false
)
