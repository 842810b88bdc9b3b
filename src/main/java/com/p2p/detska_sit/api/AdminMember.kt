/*
 * Serializable pairing of a user id with a role string; both fields are required.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminMember(
    val userId: String,
    val role: String
)
