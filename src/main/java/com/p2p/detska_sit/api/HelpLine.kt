/*
 * Serializable entry for one help service; phone and url become null when missing from decoded
 * input.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class HelpLine(
    val kind: String,
    val name: String,
    val phone: String? = null,
    val url: String? = null
)
