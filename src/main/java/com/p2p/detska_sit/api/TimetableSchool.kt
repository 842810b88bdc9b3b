package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** A school with its bell times, [start, end] per period index. */
@Serializable
data class TimetableSchool(val id: String, val name: String, val bells: List<List<String>> = emptyList())
