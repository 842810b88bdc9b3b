/*
 * Serializable group record; a missing members field decodes to an empty list.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminGroup(
    val id: String,
    val name: String,
    val type: String,
    val members: List<AdminMember> = emptyList()
)
