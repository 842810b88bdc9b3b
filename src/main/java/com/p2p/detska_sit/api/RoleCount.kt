/*
 * Serializable record pairing a role and its label with an integer count.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class RoleCount(
    val role: String,
    val label: String,
    val count: Int,
)
