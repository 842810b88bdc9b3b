/*
 * Serializable image record with an id, fetch URL and held flag.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Input lacking held decodes with held set to false.
 */
@Serializable
data class PostImage (
    val id: String,
    val url: String,
    val held: Boolean = false
)
