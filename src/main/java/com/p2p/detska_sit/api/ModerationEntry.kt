/*
 * Holds one moderation record as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit any field that has a default, but id, type, severity, status, content,
 * createdAt and author must be present.
 */
@Serializable
data class ModerationEntry(
    val id: String,
    val type: String,
    val severity: String,
    val status: String,
    val reason: String? = null,
    val content: String,
    val createdAt: String,
    val label: String = "",
    val author: MessagePerson,
    val reporter: String? = null,
    val recipient: String? = null,
    val messageRemoved: Boolean = false,
    val imageUrl: String? = null,
    val imageLabels: List<String> = emptyList(),
    val resolvedBy: String? = null,
    val resolvedAt: String? = null,
    val note: String? = null
)
