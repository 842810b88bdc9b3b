/*
 * Serializable phrase with its category label; missing flags decode as false.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class BuiltInTerm(
    val phrase: String,
    val categoryLabel: String,
    val disabled: Boolean = false,
    val requested: Boolean = false
)
