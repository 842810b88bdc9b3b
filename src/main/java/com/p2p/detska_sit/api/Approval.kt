/*
 * Serializable record pairing a PublicUser with a pending photo URL string.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class Approval(
    val user: PublicUser,
    val pendingPhotoUrl: String,
)
