/*
 * Serializable value class carrying screen-time limits, weekday and weekend time windows, today's
 * usage and lock state.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field.
 */
@Serializable
data class ScreenTime(
    val dailyLimitMin: Int? = null,
    val weekdayFrom: String = "",
    val weekdayTo: String = "",
    val weekendFrom: String = "",
    val weekendTo: String = "",
    val usedTodayMin: Int = 0,
    val lockedNow: Boolean = false,
    val lockMessage: String? = null,
)
