/*
 * Serializable id-and-name pair; both fields are required when decoding.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class WallGroupRef(
    val id: String,
    val name: String,
)
