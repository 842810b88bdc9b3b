/*
 * Immutable kotlinx.serialization record pairing a string value with its label.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class CmsVisibilityOption(
    val value: String,
    val label: String
)
