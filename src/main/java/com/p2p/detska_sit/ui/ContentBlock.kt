/*
 * Closed set of renderable content blocks: styled text runs, ordered or unordered lists, dividers
 * and images.
 */
package com.p2p.detska_sit.ui

sealed interface ContentBlock {
    data class Text(val kind: TextKind, val runs: List<InlineRun>,
        val align: String? = null) : ContentBlock
    /**
     * Each entry of items holds one list item's own runs.
     */
    data class ListBlock(val ordered: Boolean, val items: List<List<InlineRun>>) : ContentBlock
    data object Divider : ContentBlock
    data class Img(val src: String, val alt: String) : ContentBlock
}
