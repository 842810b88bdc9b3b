package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Serializable friends payload. Only [kind] is required; every other field
 * falls back to its default when missing.
 */
@Serializable
data class FriendsData(
    val kind: String,
    val allowed: Boolean = true,
    val code: String? = null,
    val hasParent: Boolean = true,
    val friends: List<FriendItem> = emptyList(),
    val incoming: List<FriendItem> = emptyList(),
    val waiting: List<FriendItem> = emptyList(),
    val children: List<FriendChild> = emptyList(),
    val approvals: List<FriendItem> = emptyList(),
)
