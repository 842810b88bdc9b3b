/*
 * Serializable result holding one message, which decodes as empty when the field is missing.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class FriendRequestResult(
    val message: String = "",
)
