/*
 * Serializable teacher contact; email, avatar and groups have defaults, so decoded input may leave
 * them out.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ContactTeacher(
    val id: String,
    val name: String,
    val roleLabel: String,
    val email: String? = null,
    val avatar: AvatarDto = AvatarDto(),
    val groups: List<String> = emptyList()
)
