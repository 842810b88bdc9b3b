/*
 * Serializable group record; decoding requires every field except leaders, which defaults to an
 * empty list.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ChildGroup(
    val id: String,
    val name: String,
    val type: String,
    val schoolName: String,
    val leaders: List<PublicUser> = emptyList()
)
