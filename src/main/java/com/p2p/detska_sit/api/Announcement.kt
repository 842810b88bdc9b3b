/*
 * Serializable announcement record; when label, author or canDelete are missing from input, they
 * decode to an empty string, null and false.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class Announcement(
    val id: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val label: String = "",
    val audience: String,
    val author: String? = null,
    val canDelete: Boolean = false,
)
