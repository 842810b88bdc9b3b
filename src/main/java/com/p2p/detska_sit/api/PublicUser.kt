package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** Публичный профиль пользователя. */
@Serializable
data class PublicUser(
    val id: String,
    val name: String,
    val role: String,
    val roleLabel: String,
    val bio: String? = null,
    val avatar: AvatarDto = AvatarDto(),
)
