package com.p2p.detska_sit.api

/**
 * One row of the page menu as RightMenuList draws it. The server sends a section's pages as
 * links (CmsMenuSection.links); each link is one plain row that opens its page id.
 */
data class CmsMenuItem(
    val text: String,
    val target: String,
    val is_title: Boolean = false,
    val is_bold: Boolean = false,
    val children: List<CmsMenuItem> = emptyList(),
) {
    /** The page id this row opens; an empty one opens nothing. */
    fun resolvedTarget(): String = target
}
