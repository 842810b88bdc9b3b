/*
 * Carries an optional class code; a missing code decodes as null.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ClassCodeResponse(
    val code: String? = null,
)
