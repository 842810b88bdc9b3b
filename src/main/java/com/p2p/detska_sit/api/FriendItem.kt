/*
 * Serializable friend entry that pairs a FriendPerson with an optional FriendChild and status
 * fields.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class FriendItem(
    val id: String,
    val status: String,
    val step: String? = null,
    val friend: FriendPerson,
    val child: FriendChild? = null,
    val outgoing: Boolean = false,
    val canApprove: Boolean = false,
    val since: String = "",
)
