package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * id, mine and createdAt must be present when decoding; omitted fields take the defaults below.
 */
@Serializable
data class ChatMessage(
    val id: String,
    val mine: Boolean,
    val content: String? = null,
    val removed: Boolean = false,
    val createdAt: String,
    val label: String = "",
    val read: Boolean = false,
    val reactions: List<ReactionSummary> = emptyList(),
    /** Кто отправил сообщение. */
    val sender: MessagePerson? = null,
    /** Развёрнутый репост поста. Null, если не репост. */
    val sharedPost: SharedPost? = null,
)
