/*
 * Serializable activity summary of days, minute totals and logins; fields absent from input decode
 * as empty lists or zero.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ChildActivity(
    val days: List<ActivityDay> = emptyList(),
    val totalMinutes: Int = 0,
    val averageMinutes: Int = 0,
    val logins: Int = 0,
    val events: List<LoginEntry> = emptyList()
)
