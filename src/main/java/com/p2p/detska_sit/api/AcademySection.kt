/*
 * Serializable section of heading and text; the tip may be omitted when decoding, defaulting to
 * null.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class AcademySection(
    val heading: String,
    val text: String,
    val tip: String? = null
)
