package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** An uploaded page image; `held` tells that it waits for moderation. */
@Serializable
data class CmsImageUploaded(val url: String, val held: Boolean = false)
