/*
 * Pairs a day value with a minute count, serializable through kotlinx.serialization.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Neither field is range-checked; any Int is accepted.
 */
@Serializable
data class CalendarNow(
    val day: Int,
    val minutes: Int,
)
