package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** One download channel of a release. */
@Serializable
data class ReleaseDownload(
    val platform: String,
    val label: String,
    val file: String,
    val url: String,
    val size: Long = 0,
)
