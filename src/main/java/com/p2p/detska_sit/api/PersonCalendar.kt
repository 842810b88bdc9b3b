/*
 * Serializable record of one person's id and name with that person's calendar events.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Events default to an empty list, so input that has no events field still decodes.
 */
@Serializable
data class PersonCalendar(
    val personId: String,
    val name: String,
    val events: List<CalendarEvent> = emptyList()
)
