/*
 * Serializable flat record of one page's listing fields, keeping visibility and timestamp as
 * strings.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Decoding accepts missing sortOrder and author, defaulting them to 0 and null.
 */
@Serializable
data class CmsPageRow(
    val id: String,
    val title: String,
    val slug: String,
    val visibility: String,
    val published: Boolean,
    val showInMenu: Boolean,
    val isHome: Boolean,
    val sortOrder: Int = 0,
    val updatedAt: String,
    val url: String,
    val author: String? = null,
)
