/*
 * Serializable messaging snapshot; only enabled is required, the lists default to empty, and rule
 * and family default to null.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class MessagesOverview(
    val enabled: Boolean,
    val rule: String? = null,
    val conversations: List<Conversation> = emptyList(),
    val contacts: List<MessagePerson> = emptyList(),
    val family: FamilySummary? = null,
)
