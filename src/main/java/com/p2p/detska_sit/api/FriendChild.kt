/*
 * Serializable id and name record, used as the optional child field of FriendItem.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class FriendChild(
    val id: String,
    val name: String,
)
