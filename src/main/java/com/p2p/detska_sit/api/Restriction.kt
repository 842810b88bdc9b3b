/*
 * Serializable lock state with an optional reason, message, end time, and minutes used against an
 * optional limit.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class Restriction(
    val locked: Boolean = false,
    val reason: String? = null,
    val message: String? = null,
    val until: String? = null,
    val usedMinutes: Int = 0,
    val limitMinutes: Int? = null,
)
