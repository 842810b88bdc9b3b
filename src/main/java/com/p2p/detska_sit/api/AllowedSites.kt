package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * The whitelist of allowed sites: age [bands] and [categories] of sites.
 * [canEdit] tells whether the list may be edited; absent fields fall back to
 * false and empty lists.
 */
@Serializable
data class AllowedSites(
    val canEdit: Boolean = false,
    val bands: List<String> = emptyList(),
    val categories: List<SiteCategory> = emptyList(),
)
