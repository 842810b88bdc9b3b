/*
 * Serializable category: id and name are required, while bands and sites default to empty lists.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class SiteCategory(
    val id: String,
    val name: String,
    val bands: List<String> = emptyList(),
    val sites: List<AllowedSite> = emptyList(),
)
