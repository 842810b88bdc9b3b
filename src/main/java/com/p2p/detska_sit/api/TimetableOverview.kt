package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Корень обзорной схемы (группы + школы).
 */
@Serializable
data class TimetableOverview(
    val groups: List<TimetableGroup> = emptyList(),
    val schools: List<TimetableSchool> = emptyList()
)
