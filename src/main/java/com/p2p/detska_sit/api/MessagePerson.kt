/*
 * Serializable person data; fields other than id and name take defaults when absent.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class MessagePerson(
    val id: String,
    val name: String,
    val roleLabel: String = "",
    val avatar: AvatarDto = AvatarDto(),
    val relation: String = "",
)
