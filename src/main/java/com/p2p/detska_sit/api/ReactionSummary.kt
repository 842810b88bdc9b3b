/*
 * Serializable reaction tally for one emoji; a missing mine field decodes as false.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ReactionSummary(
    val emoji: String,
    val count: Int,
    val mine: Boolean = false,
)
