/*
 * Serializable CalendarNow plus person calendars; a missing calendars list decodes empty.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class CalendarData(
    val now: CalendarNow,
    val calendars: List<PersonCalendar> = emptyList()
)
