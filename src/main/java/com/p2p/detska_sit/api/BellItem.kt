/*
 * Holds one bell entry for serialization; only id, type and createdAt lack defaults.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing when decoding.
 */
@Serializable
data class BellItem(
    val id: String,
    val type: String,
    val actor: String = "",
    val context: String = "",
    val body: String = "",
    val link: String? = null,
    val createdAt: String,
    val label: String = "",
    val read: Boolean = false
)
