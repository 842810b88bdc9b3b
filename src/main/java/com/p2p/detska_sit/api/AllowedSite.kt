package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** One allowed site: its [domain], display [name] and an optional [note]. */
@Serializable
data class AllowedSite(
    val id: String,
    val domain: String,
    val name: String,
    val note: String? = null,
)
