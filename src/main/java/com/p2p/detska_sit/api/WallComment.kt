package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * When decoding, missing label, mine, canDelete or reactions fall back to the empty or false
 * defaults; the other fields are required.
 */
@Serializable
data class WallComment(
    val id: String,
    val content: String,
    val label: String = "",
    val author: MessagePerson,
    val mine: Boolean = false,
    val canDelete: Boolean = false,
    val reactions: List<ReactionSummary> = emptyList()
)
