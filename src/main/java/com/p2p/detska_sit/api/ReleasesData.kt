/*
 * Serializable release listing: required latest string plus AppRelease list, empty when absent.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ReleasesData(
    val latest: String,
    val releases: List<AppRelease> = emptyList()
)
