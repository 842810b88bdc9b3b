/*
 * Holds one blocked phrase record as an immutable data class that kotlinx.serialization can encode
 * and decode.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from input, but a missing property without a default
 * makes decoding fail.
 */
@Serializable
data class BlockedTerm(
    val id: String,
    val phrase: String,
    val kind: String = "BLOCK",
    val category: String,
    val categoryLabel: String,
    val status: String,
    val addedBy: String,
    val reviewedBy: String? = null,
    val createdAt: String,
    val mine: Boolean = false,
    val requested: Boolean = false,
)
