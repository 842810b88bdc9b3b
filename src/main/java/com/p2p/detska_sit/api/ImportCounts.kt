/*
 * Serializable pair of integer tallies, created and updated, both required when decoding.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportCounts(
    val created: Int,
    val updated: Int,
)
