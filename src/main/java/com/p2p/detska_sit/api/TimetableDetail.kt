package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * One group's lessons. `full` allows adding and deleting lessons; `bells` holds [start, end] per
 * period index.
 */
@Serializable
data class TimetableDetail(
    val entries: List<TimetableEntryRow> = emptyList(),
    val full: Boolean = false,
    val bells: List<List<String>> = emptyList(),
    val teachers: List<ContactPerson> = emptyList(),
)
