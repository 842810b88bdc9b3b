/*
 * Serializable credential record whose password may be absent when decoded, defaulting to null;
 * every other field is required.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportCredential(
    val name: String,
    val role: String,
    val username: String,
    val password: String? = null,
    val info: String,
)
