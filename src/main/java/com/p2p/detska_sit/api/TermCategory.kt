/*
 * Serializable record pairing a category id and label with a blocks flag.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses these property names as field keys.
 */
@Serializable
data class TermCategory(
    val id: String,
    val label: String,
    val blocks: Boolean,
)
