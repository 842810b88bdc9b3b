/*
 * Immutable kotlinx.serialization record of four string fields: id, slug, content, url.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class CmsSaved(
    val id: String,
    val slug: String,
    val content: String,
    val url: String
)
