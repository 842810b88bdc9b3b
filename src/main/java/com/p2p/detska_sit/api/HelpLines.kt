/*
 * Serializable per-country bundle of HelpLine services and a string map of texts; both become
 * empty when missing from decoded input.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class HelpLines(
    val country: String,
    val countryName: String,
    val services: List<HelpLine> = emptyList(),
    val texts: Map<String, String> = emptyMap()
)
