package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Минимальный DTO для предпросмотра ссылки.
 */
@Serializable
data class LinkPreview(
    val url: String,
    val title: String? = null,
    val description: String? = null,
    val site: String? = null,
    val imageUrl: String? = null,
)
