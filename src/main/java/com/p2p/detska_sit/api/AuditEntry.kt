/*
 * Serializable audit record made only of string fields; label has a default, so decoded input may
 * leave it out.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class AuditEntry(
    val id: String,
    val createdAt: String,
    val label: String = "",
    val actor: String,
    val action: String,
    val summary: String,
)
