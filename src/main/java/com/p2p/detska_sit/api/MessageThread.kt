/*
 * Serializable thread pairing one person with a write flag and messages, which default to empty.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class MessageThread(
    val user: MessagePerson,
    val canWrite: Boolean,
    val messages: List<ChatMessage> = emptyList(),
)
