package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Аватар пользователя: пресет и/или URL фото.
 */
@Serializable
data class AvatarDto(
    val preset: String? = null,
    val photoUrl: String? = null,
)
