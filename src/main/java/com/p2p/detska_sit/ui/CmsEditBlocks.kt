/*
 * Converts stored HTML into editable blocks and back, and wraps a block's selected text in markup.
 * toEditBlocks runs parseHtml and turns each block's runs into markup text with runsToMarkup;
 * editBlocksToHtml reverses this with markupToRuns and blocksToHtml. Each created block takes a
 * new id from the shared nextBlockId counter.
 */
package com.p2p.detska_sit.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Each parsed block yields exactly one EditBlock. A missing alignment becomes "left".
 */
fun toEditBlocks(html: String): List<EditBlock> = parseHtml(html).map { b ->
    when (b) {
        is ContentBlock.Text -> EditBlock(
            nextBlockId++,
            when (b.kind) {
                TextKind.Heading2 -> EditKind.Heading2
                TextKind.Heading3 -> EditKind.Heading3
                TextKind.Quote -> EditKind.Quote
                else -> EditKind.Paragraph
            },
            runsToMarkup(b.runs),
            b.align ?: "left",
        )
        is ContentBlock.ListBlock -> EditBlock(
            nextBlockId++,
            if (b.ordered) EditKind.Numbered else EditKind.Bullets,
            // Каждый пункт — одна строка, поэтому переносы внутри пункта заменяем пробелами.
            b.items.joinToString("\n") { runsToMarkup(it).replace("\n", " ") },
        )
        is ContentBlock.Img -> EditBlock(nextBlockId++, EditKind.Image, src = b.src, alt = b.alt)
        ContentBlock.Divider -> EditBlock(nextBlockId++, EditKind.Divider)
    }
}

/**
 * Output keeps the order of the edit blocks, but blank text blocks are dropped.
 */
fun editBlocksToHtml(blocks: List<EditBlock>): String {
    val out = mutableListOf<ContentBlock>()
    for (b in blocks) {
        val raw = b.text.text
        when (b.kind) {
            EditKind.Image -> out.add(ContentBlock.Img(b.src, b.alt))
            EditKind.Divider -> out.add(ContentBlock.Divider)
            EditKind.Bullets, EditKind.Numbered -> {
                val ordered = b.kind == EditKind.Numbered
                // Blank lines are removed and the rest are trimmed, so "a\n\n b" gives two items,
                // "a" and "b". A list with no items is left out.
                val items = raw.lines().filter { it.isNotBlank() }.map { markupToRuns(it.trim()) }
                if (items.isNotEmpty()) out.add(ContentBlock.ListBlock(ordered, items))
            }
            else -> {
                if (raw.isBlank()) continue
                val tk = when (b.kind) {
                    EditKind.Heading2 -> TextKind.Heading2
                    EditKind.Heading3 -> TextKind.Heading3
                    EditKind.Quote -> TextKind.Quote
                    else -> TextKind.Paragraph
                }
                // "left" is written as null, so a block whose alignment came back as null from
                // parsing returns as null.
                val align = if (b.align == "left") null else b.align
                out.add(ContentBlock.Text(tk, markupToRuns(raw.trim()), align))
            }
        }
    }
    return blocksToHtml(out)
}

/** Оборачивает выделение в [before] и [after]. */
internal fun wrapSelection(block: EditBlock, before: String, after: String = before) {
    val sel = block.text.selection
    val s = sel.min
    val e = sel.max
    val text = block.text.text
    val newText = text.substring(0, s) + before +
        text.substring(s, e) + after +
        text.substring(e)
    // With a caret at 3 and "**", the caret moves to 5, between the markers. With a selection of
    // 2..5 and "**", the new range is 2..9, which covers the markers too.
    block.text = TextFieldValue(
        newText,
        if (s == e) TextRange(s + before.length)
        else TextRange(s, e + before.length + after.length),
    )
}
