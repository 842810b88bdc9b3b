/*
 * Wraps an optional LinkPreview for serialization; preview defaults to null when absent.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class LinkPreviewResult(
    val preview: LinkPreview? = null,
)
