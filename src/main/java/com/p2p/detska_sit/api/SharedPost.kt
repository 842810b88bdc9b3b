/*
 * Serializable post record; only available is required, and the other fields default to null or
 * empty.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class SharedPost(
    val available: Boolean,
    val id: String? = null,
    val author: String = "",
    val group: String = "",
    val content: String = "",
)
