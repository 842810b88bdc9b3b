package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** The family conversation of parents and children. */
@Serializable
data class FamilyThread(
    val members: List<MessagePerson> = emptyList(),
    val canWrite: Boolean = true,
    val messages: List<ChatMessage> = emptyList(),
)
