/*
 * Serializable release record with required version and date; changes and downloads default to
 * empty lists.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val version: String,
    val date: String,
    val changes: List<String> = emptyList(),
    val downloads: List<ReleaseDownload> = emptyList()
)
