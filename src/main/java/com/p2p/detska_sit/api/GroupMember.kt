/*
 * Serializable group member record; a missing bio becomes null and a missing avatar falls back to
 * a default AvatarDto.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class GroupMember(
    val id: String,
    val name: String,
    val role: String,
    val roleLabel: String,
    val bio: String? = null,
    val avatar: AvatarDto = AvatarDto(),
    val groupRole: String,
)
