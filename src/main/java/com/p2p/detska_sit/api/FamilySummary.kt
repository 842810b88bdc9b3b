package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** The family conversation in the messages overview. */
@Serializable
data class FamilySummary(
    val members: List<MessagePerson> = emptyList(),
    val last: LastMessage? = null,
    val unread: Int = 0,
)
