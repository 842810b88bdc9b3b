/*
 * Serializable import result for one school: an optional id (null when omitted), its name and a
 * created flag.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ImportSchool(
    val id: String? = null,
    val name: String,
    val created: Boolean,
)
