package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** A content page with its scope, visibility and owner. */
@Serializable
data class CmsPageView(
    val id: String,
    val title: String,
    val content: String,
    val scope: String,
    val visibility: String,
    val published: Boolean,
    val owner: String,
    /** True when the requesting client may edit this page. */
    val canEdit: Boolean = false,
)
