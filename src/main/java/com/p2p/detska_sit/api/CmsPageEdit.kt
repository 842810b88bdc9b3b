/*
 * Carries one CMS page's editable fields as a kotlinx-serializable value; properties missing from
 * decoded input take the defaults declared below.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * When audience is omitted, it covers all three listed roles.
 */
@Serializable
data class CmsPageEdit(
    val id: String,
    val title: String,
    val slug: String,
    val content: String,
    val visibility: String,
    val published: Boolean,
    val showInMenu: Boolean,
    val isHome: Boolean,
    val sortOrder: Int = 0,
    val scope: String,
    val owner: String,
    val url: String,
    val visibilities: List<CmsVisibilityOption> = emptyList(),
    val audience: List<String> = listOf("STUDENT", "PARENT", "TEACHER"),
    val inHeader: Boolean = true,
    val inSidebar: Boolean = true,
)
