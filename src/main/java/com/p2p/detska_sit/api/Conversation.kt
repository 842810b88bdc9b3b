package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** A conversation with one person in the messages overview. */
@Serializable
data class Conversation(
    val user: MessagePerson,
    val last: LastMessage? = null,
    val unread: Int = 0,
)
