/*
 * Serializable child profile; bio, avatar, pending photo URL and groups have defaults, so input
 * without them still decodes.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ChildOverview(
    val id: String,
    val name: String,
    val role: String,
    val roleLabel: String,
    val bio: String? = null,
    val avatar: AvatarDto = AvatarDto(),
    val pendingPhotoUrl: String? = null,
    val groups: List<ChildGroup> = emptyList(),
)
