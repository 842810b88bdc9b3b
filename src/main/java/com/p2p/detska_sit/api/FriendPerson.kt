/*
 * Serializable friend record with id and name; school decodes as empty when absent.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class FriendPerson(
    val id: String,
    val name: String,
    val school: String = "",
)
