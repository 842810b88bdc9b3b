/*
 * Serializable preview with a name; school defaults to empty, and already to null, when missing.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class FriendPreview(
    val name: String,
    val school: String = "",
    val already: String? = null,
)
