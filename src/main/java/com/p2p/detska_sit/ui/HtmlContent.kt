/*
 * Turns a small subset of HTML into ContentBlock values, draws those blocks as Compose UI, and
 * writes runs and blocks back out as HTML or as a Markdown-like markup. parseHtml walks the input
 * once with a single tag-or-text regex. While it walks, it tracks style counters, a link stack and
 * list state, and it flushes collected InlineRun values into blocks. HtmlView parses once per html
 * string and maps each block kind to a composable, with runsToAnnotated styling the inline text
 * and CmsImageView fetching images through ApiClient. blocksToHtml and runsToHtml emit only tags
 * that parseHtml reads back, and runsToMarkup pairs with markupToRuns the same way.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ApiConfig
import org.jetbrains.compose.resources.decodeToImageBitmap

// --- HTML parsing ------------------------------------------------------------
//
// The block-level parser splits an HTML fragment into blocks and collects inline
// runs (bold/italic/link, …); the Compose renderer maps each block to a native
// composable and inline runs to an AnnotatedString.

private val ENTITIES = mapOf(
    "&amp;" to "&", "&lt;" to "<", "&gt;" to ">", "&quot;" to "\"",
    "&#39;" to "'", "&#x27;" to "'", "&nbsp;" to "\u00A0", "&apos;" to "'",
)

/**
 * Used on both text runs and attribute values, replacing every occurrence of each ENTITIES key in
 * the map's insertion order; hexadecimal references other than the one listed stay as written
 * because the pattern below accepts only digits.
 */
private fun decodeEntities(s: String): String {
    var r = s
    for ((k, v) in ENTITIES) r = r.replace(k, v)
    // Named entities are replaced first, then decimal references, so "&#65;" gives "A". A number
    // too large for Int is left as written.
    return Regex("&#(\\d+);").replace(r) { m ->
        m.groupValues[1].toIntOrNull()?.toChar()?.toString() ?: m.value
    }
}

/**
 * Finds the first name="value" pair in the raw attribute text and returns its entity-decoded
 * value; only double-quoted values match, so single-quoted or unquoted attributes give null, and
 * an empty value gives an empty string.
 */
private fun attr(attrs: String, name: String): String? {
    val m = Regex("$name\\s*=\\s*\"([^\"]*)\"").find(attrs) ?: return null
    return decodeEntities(m.groupValues[1])
}

/**
 * Reads the first text-align keyword anywhere in the tag's attribute text, e.g. '
 * style="text-align: center"' gives "center"; any other value or no style gives null, which later
 * renders as start alignment.
 */
private fun alignOf(attrs: String): String? {
    val m = Regex("text-align:\\s*(left|right|center|justify)").find(attrs) ?: return null
    return m.groupValues[1]
}

/** Parses an HTML fragment into renderable [ContentBlock]s. */
fun parseHtml(html: String): List<ContentBlock> {
    // blocks is the result; runs collects the inline text of the block or list item being built,
    // while kind, align and quote tell flush how to classify it.
    val blocks = mutableListOf<ContentBlock>()
    var runs = mutableListOf<InlineRun>()
    var kind = TextKind.Paragraph
    var align: String? = null
    var quote = false
    // items holds finished items of the outermost open list. listOpen is true between an li start
    // and its end tag, and while it is set flush does nothing, so item text is not emitted as a
    // paragraph.
    var items = mutableListOf<List<InlineRun>>()
    var listOpen = false
    // ordered is fixed when the outermost list opens and reset to null when it closes; listDepth
    // counts nested ul/ol tags so inner lists merge into the outermost one.
    var ordered: Boolean? = null
    var listDepth = 0
    // Each a start pushes its href, or null if it has none, and each a end pops, so nested links
    // take the innermost href.
    val hrefStack = ArrayDeque<String?>()
    // Style flags are counters rather than booleans, so in <b><strong>x</strong> y</b> the y stays
    // bold until the last end tag.
    var bold = 0
    var italic = 0
    var underline = 0
    var strike = 0
    var code = 0

    // Snapshots the current counters and innermost href into a new run; empty strings are dropped
    // so no style-only runs appear.
    fun addText(s: String) {
        if (s.isEmpty()) return
        runs.add(
            InlineRun(
                s,
                bold > 0,
                italic > 0,
                underline > 0,
                strike > 0,
                code > 0,
                hrefStack.lastOrNull(),
            ),
        )
    }

    // Ends the current text block: its runs are trimmed and, if anything remains, added with the
    // current kind and align, a Paragraph inside a blockquote becoming Quote. kind and align then
    // reset, but quote stays until a blockquote tag changes it. Inside a list item it returns at
    // once, leaving runs for the li end tag.
    fun flush() {
        if (listOpen) return
        val trimmed = trimmed(runs)
        if (trimmed.isNotEmpty()) {
            val ekind = if (quote && kind == TextKind.Paragraph) TextKind.Quote else kind
            blocks.add(ContentBlock.Text(ekind, trimmed, align))
        }
        runs = mutableListOf()
        kind = TextKind.Paragraph
        align = null
    }

    // Each match is either a tag (group 1 the slash, group 2 the name, group 3 the raw attribute
    // text) or a run of text up to the next '<' (group 4).
    val tagRegex = Regex("<(/?)([a-zA-Z0-9]+)([^>]*)>|([^<]+)")
    for (m in tagRegex.findAll(html)) {
        val text = m.groups[4]?.value
        if (text != null) {
            // Outside pre, decoded text has each whitespace run collapsed to one space, e.g. "a\n
            // b" becomes "a b". Inside pre (kind Code) the decoded text is kept as written, so
            // line breaks survive. Whitespace-only text at the start of a block is skipped, so
            // indentation between block tags creates no runs.
            val collapsed = Regex("\\s+").replace(decodeEntities(text), " ")
            if (kind == TextKind.Code) {
                addText(decodeEntities(text))
            } else if (collapsed.isBlank() && runs.isEmpty()) {
                // swallow leading whitespace
            } else {
                addText(collapsed)
            }
            continue
        }
        // Tag names are lowercased, so <B> and <b> behave alike; attribute text stays raw for attr
        // and alignOf.
        val closing = m.groupValues[1] == "/"
        val name = m.groupValues[2].lowercase()
        val attrs = m.groupValues[3]

        // Tags with no branch here, such as span or div, only reach the clamping below, so their
        // text joins the surrounding block.
        when (name) {
            "b", "strong" -> bold += if (closing) -1 else 1
            "i", "em" -> italic += if (closing) -1 else 1
            "u" -> underline += if (closing) -1 else 1
            "s", "strike", "del" -> strike += if (closing) -1 else 1
            "code" -> code += if (closing) -1 else 1
            "a" -> if (closing) hrefStack.removeLastOrNull() else hrefStack.addLast(attr(attrs, "href"))
            "br" -> addText("\n")
            "p" -> if (listOpen) {
                // Inside a list item a p does not start a new block. Its end adds a line break, so
                // several paragraphs in one li stay on separate lines, and its start is ignored.
                if (closing) addText("\n")
            } else {
                // Both the start and the end of p flush, so text before, inside and after a
                // paragraph becomes separate blocks; align is read only from the start tag.
                flush()
                if (!closing) align = alignOf(attrs)
            }
            "h1", "h2" -> { flush(); if (!closing) { kind = TextKind.Heading2; align = alignOf(attrs) } }
            "h3", "h4" -> { flush(); if (!closing) { kind = TextKind.Heading3; align = alignOf(attrs) } }
            "blockquote" -> { flush(); quote = !closing }
            "pre" -> { flush(); if (!closing) kind = TextKind.Code }
            "ul", "ol" -> if (closing) {
                // ordered == true treats a list closed without ever being opened as unordered. A
                // list with no items adds no block. An inner list's items stay in the outer list,
                // so only the outermost list adds the block.
                if (--listDepth > 0) continue
                // Reached when the outermost list closes, or when a stray end tag takes the depth
                // to zero or below, so the depth is set back to zero.
                listDepth = 0
                // Example: <ol><li>a</li><li>b</li></ol> adds one ListBlock with ordered true and
                // items [[a], [b]].
                if (items.isNotEmpty()) blocks.add(ContentBlock.ListBlock(ordered == true, items))
                items = mutableListOf()
                ordered = null
            } else {
                // Flushes pending paragraph text. When a nested list opens inside an li, listOpen
                // makes flush a no-op, so the item's text is kept. Only the outermost list sets
                // ordered, so a ul inside an ol is still numbered.
                flush()
                if (listDepth++ == 0) ordered = name == "ol"
            }
            "li" -> if (closing) {
                // An li with no text still adds an empty item; one whose text went before its inner
                // list, with none after it, adds none.
                if (listOpen || runs.isNotEmpty()) items.add(trimmed(runs))
                runs = mutableListOf()
                // Clearing listOpen lets later flush calls act again, e.g. for a p after the list.
                listOpen = false
            } else {
                // Text between list tags that lies outside any li is discarded here; the text of an
                // item that an inner item opens in becomes an item before it.
                if (listOpen) items.add(trimmed(runs))
                runs = mutableListOf()
                // From here until the li end tag, flush leaves runs alone.
                listOpen = true
            }
            "hr" -> { flush(); blocks.add(ContentBlock.Divider) }
            "img" -> attr(attrs, "src")?.let { src ->
                flush()
                // An img with a src ends the current block and becomes its own block, with alt
                // defaulting to empty; an img without src is skipped and does not flush.
                blocks.add(ContentBlock.Img(src, attr(attrs, "alt") ?: ""))
            }
        }
        // Clamping stops a stray end tag, e.g. </b> with no <b>, from making later text need two
        // start tags to turn bold.
        bold = maxOf(0, bold)
        italic = maxOf(0, italic)
        underline = maxOf(0, underline)
        strike = maxOf(0, strike)
        code = maxOf(0, code)
    }

    // Emits any text left after the last tag as a final block, under the same rules as every other
    // flush.
    flush()
    return blocks
}

/**
 * Only the outermost whitespace is trimmed and inner spacing is kept, e.g. [" Hello ", "world "]
 * gives ["Hello ", "world"]; runs emptied by trimming are dropped.
 */
private fun trimmed(runs: List<InlineRun>): List<InlineRun> {
    val r = runs.filter { it.text.isNotEmpty() }.toMutableList()
    if (r.isNotEmpty()) r[0] = r[0].copy(text = r[0].text.trimStart())
    if (r.isNotEmpty()) r[r.lastIndex] = r.last().copy(text = r.last().text.trimEnd())
    return r.filter { it.text.isNotEmpty() }
}

// --- Compose rendering -------------------------------------------------------

/** Maps parsed [InlineRun]s to a styled [AnnotatedString]. */
fun runsToAnnotated(runs: List<InlineRun>, linkColor: Color = Color(0xFF4F46E5)): AnnotatedString =
    buildAnnotatedString {
        // Each run becomes one styled span; false flags map to null or Unspecified so the
        // enclosing Text's own font, weight and color apply.
        for (run in runs) {
            val style = SpanStyle(
                fontWeight = if (run.bold) FontWeight.Bold else null,
                fontStyle = if (run.italic) FontStyle.Italic else null,
                fontFamily = if (run.code) FontFamily.Monospace else null,
                background = if (run.code) Color(0x33808080) else Color.Unspecified,
                textDecoration = when {
                    // Underline and strike at once need combine; the single-decoration cases
                    // follow.
                    run.underline && run.strike -> TextDecoration.combine(
                        listOf(TextDecoration.Underline, TextDecoration.LineThrough),
                    )
                    run.underline -> TextDecoration.Underline
                    run.strike -> TextDecoration.LineThrough
                    else -> null
                },
            )
            // A linked run is wrapped in a Url annotation whose styles colour and underline it,
            // with the run's own style nested inside; the href goes through absoluteUrl before
            // use.
            if (run.href != null) {
                withLink(
                    LinkAnnotation.Url(
                        absoluteUrl(run.href),
                        TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
                    ),
                ) {
                    withStyle(style) { append(run.text) }
                }
            } else {
                withStyle(style) { append(run.text) }
            }
        }
    }

/**
 * Maps the strings from alignOf: right becomes End, so it follows layout direction, and "left" and
 * null both give Start.
 */
private fun textAlign(a: String?): TextAlign = when (a) {
    "right" -> TextAlign.End
    "center" -> TextAlign.Center
    "justify" -> TextAlign.Justify
    else -> TextAlign.Start
}

/** Loads a CMS image through the API client; shows a placeholder while loading and the alt text on failure. */
@Composable
fun CmsImageView(src: String, alt: String, api: ApiClient) {
    // Both states are keyed on src, so a new src starts again with no bitmap and no failure.
    val image = remember(src) { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember(src) { mutableStateOf(false) }
    // The fetch and decode run in a coroutine that restarts when src changes; an exception from
    // either the API call or the decode marks the image failed.
    LaunchedEffect(src) {
        runCatching { api.fileBytes(src).decodeToImageBitmap() }
            .onSuccess { image.value = it }
            .onFailure { failed.value = true }
    }
    val bmp = image.value
    // Order matters: a loaded bitmap wins, then failure, and otherwise a fixed-height box stands
    // in while loading.
    when {
        // Width fills the parent and height is capped at 480 dp; Fit keeps the aspect ratio within
        // that box.
        bmp != null -> Image(
            bitmap = bmp,
            contentDescription = alt,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 480.dp)
                .clip(RoundedCornerShape(12.dp)),
        )
        // On failure the alt text follows a fixed symbol, so an empty alt shows the symbol alone.
        failed.value -> Text("\uD83D\uDDBC $alt", color = Slate500)
        else -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .background(tc(0xFFF1F5F9), RoundedCornerShape(12.dp)),
        )
    }
}

/** Renders an HTML fragment as native composables (headings, quote, list, code, images). */
@Composable
fun HtmlView(html: String, api: ApiClient, modifier: Modifier = Modifier) {
    // Parsing runs once per distinct html string and is cached across recompositions.
    val blocks = remember(html) { parseHtml(html) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        for (block in blocks) {
            when (block) {
                is ContentBlock.Text -> when (block.kind) {
                    // Headings and paragraphs honour block.align; Quote and Code blocks ignore it.
                    TextKind.Heading2 -> Text(
                        text = runsToAnnotated(block.runs, Indigo600),
                        color = Slate900,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = textAlign(block.align),
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    TextKind.Heading3 -> Text(
                        text = runsToAnnotated(block.runs, Indigo600),
                        color = Slate900,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = textAlign(block.align),
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    )
                    // A quote is a row with a 4 dp bar, at least 24 dp tall, on the left, followed
                    // by the italic text padded by 12 dp.
                    TextKind.Quote -> Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(tc(0xFFF8FAFC), RoundedCornerShape(8.dp)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            Modifier
                                .width(4.dp)
                                .heightIn(min = 24.dp)
                                .background(tc(0xFFC7D2FE)),
                        )
                        Text(
                            text = runsToAnnotated(block.runs, Indigo600),
                            color = tc(0xFF475569),
                            fontStyle = FontStyle.Italic,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                    // Code text sets no colour, so it takes the default; only the font, size and
                    // shaded background differ.
                    TextKind.Code -> Text(
                        text = runsToAnnotated(block.runs, Indigo600),
                        fontFamily = FontFamily.Monospace,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(tc(0xFFF1F5F9), RoundedCornerShape(8.dp))
                            .padding(12.dp),
                    )
                    TextKind.Paragraph -> Text(
                        text = runsToAnnotated(block.runs, Indigo600),
                        color = tc(0xFF1E293B),
                        fontSize = 16.sp,
                        lineHeight = 26.sp,
                        textAlign = textAlign(block.align),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                is ContentBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Ordered items are numbered from 1 by position, e.g. the third shows "3.";
                    // unordered ones show a bullet, both in a 24 dp column.
                    block.items.forEachIndexed { idx, item ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                text = if (block.ordered) "${idx + 1}." else "\u2022",
                                color = Slate500,
                                modifier = Modifier.width(24.dp),
                            )
                            Text(
                                text = runsToAnnotated(item, Indigo600),
                                color = tc(0xFF1E293B),
                                fontSize = 16.sp,
                            )
                        }
                    }
                }
                is ContentBlock.Img -> Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) { CmsImageView(block.src, block.alt, api) }
                ContentBlock.Divider -> HorizontalDivider(color = Slate200)
            }
        }
    }
}

// --- Serialisation (inverse of the parsers) ----------------------------------
//
// Emits the same tag subset that the parser reads.

/** Serialises runs to a Markdown-like subset with links. */
fun runsToMarkup(runs: List<InlineRun>): String {
    // Adjacent runs with the same style are merged first, so one marker pair wraps them: bold "a"
    // then bold "b" gives "**ab**" rather than "**a****b**".
    val b = StringBuilder()
    for (run in mergeRuns(runs)) {
        // Characters that begin markers are escaped with a backslash so that markupToRuns reads
        // them back as literal text.
        var s = run.text
            .replace("*", "\\*")
            .replace("_", "\\_")
            .replace("~", "\\~")
            .replace("[", "\\[")
        // Markers wrap from inner to outer: strike, underline, italic, bold, then the link. A bold
        // italic "x" becomes "*x*" and then "***x***", which markupToRuns reads as bold on, italic
        // on, x, bold off, italic off.
        if (run.strike) s = "~~$s~~"
        if (run.underline) s = "__${s}__"
        if (run.italic) s = "*$s*"
        if (run.bold) s = "**$s**"
        if (run.href != null) s = "[$s](${run.href})"
        b.append(s)
    }
    return b.toString()
}

/**
 * Appends each run's text to the previous output run when sameStyle holds, keeping the first run's
 * style and the original order.
 */
private fun mergeRuns(runs: List<InlineRun>): List<InlineRun> {
    val out = mutableListOf<InlineRun>()
    for (run in runs) {
        if (out.isNotEmpty() && out.last().sameStyle(run)) {
            out[out.lastIndex] = out.last().copy(text = out.last().text + run.text)
        } else {
            out.add(run)
        }
    }
    return out
}

/** Parses the markup produced by [runsToMarkup] back into styled runs. */
fun markupToRuns(text: String): List<InlineRun> {
    // Flags toggle as markers are read; buf gathers the text for the current style until emit
    // turns it into a run.
    val out = mutableListOf<InlineRun>()
    var bold = false
    var italic = false
    var underline = false
    var strike = false
    val buf = StringBuilder()
    var i = 0

    // Nothing is added for an empty buffer, so back-to-back markers make no empty runs.
    fun emit() {
        if (buf.isNotEmpty()) {
            out.add(
                InlineRun(
                    text = buf.toString(),
                    bold = bold,
                    italic = italic,
                    underline = underline,
                    strike = strike,
                ),
            )
        }
        buf.clear()
    }

    while (i < text.length) {
        val c = text[i]
        // A backslash takes the next character literally, whatever it is; a backslash as the very
        // last character falls through and is kept as text.
        if (c == '\\' && i + 1 < text.length) {
            buf.append(text[i + 1]); i += 2; continue
        }
        when {
            // Double markers are tested before the single '*', so "**" toggles bold rather than
            // italic twice. Each marker only toggles, so an unbalanced marker leaves its style on
            // to the end.
            text.startsWith("**", i) -> { emit(); bold = !bold; i += 2 }
            text.startsWith("__", i) -> { emit(); underline = !underline; i += 2 }
            text.startsWith("~~", i) -> { emit(); strike = !strike; i += 2 }
            c == '*' -> { emit(); italic = !italic; i += 1 }
            // Link syntax is [label](href): close is the first "](" after i and end is the first
            // ')' after that. Without both, '[' is kept as a literal character.
            c == '[' -> {
                val close = text.indexOf("](", i)
                val end = if (close > i) text.indexOf(')', close + 2) else -1
                if (close > i && end > close) {
                    emit()
                    // The label is parsed recursively and its runs get the outer flags ORed in and
                    // the href set. Pending text was emitted first, so order is kept; "**[a](u)**"
                    // gives run "a", bold, with href "u".
                    val inner = markupToRuns(text.substring(i + 1, close))
                    val href = text.substring(close + 2, end).trim()
                    for (irun in inner) {
                        out.add(
                            irun.copy(
                                bold = irun.bold || bold,
                                italic = irun.italic || italic,
                                underline = irun.underline || underline,
                                strike = irun.strike || strike,
                                href = href,
                            ),
                        )
                    }
                    i = end + 1
                } else { buf.append(c); i += 1 }
            }
            else -> { buf.append(c); i += 1 }
        }
    }
    // Emits the text after the last marker with the flags still in force.
    emit()
    return out
}

/**
 * Escapes & first, so the entities created by the later replacements are not escaped again;
 * decodeEntities turns all four back.
 */
private fun escapeHtml(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** Serialises runs to inline HTML. */
fun runsToHtml(runs: List<InlineRun>): String {
    val b = StringBuilder()
    for (run in mergeRuns(runs)) {
        // Text is escaped, then newlines become <br>, which parseHtml turns back into "\n" runs.
        var s = escapeHtml(run.text).replace("\n", "<br>")
        // Tags nest with code innermost, then s, u, em and strong, and the link outermost; a bold
        // link "x" gives <a href="…"><strong>x</strong></a>.
        if (run.code) s = "<code>$s</code>"
        if (run.strike) s = "<s>$s</s>"
        if (run.underline) s = "<u>$s</u>"
        if (run.italic) s = "<em>$s</em>"
        if (run.bold) s = "<strong>$s</strong>"
        if (run.href != null) s = "<a href=\"${escapeHtml(run.href)}\">$s</a>"
        b.append(s)
    }
    return b.toString()
}

/** Serialises blocks to an HTML fragment. */
fun blocksToHtml(blocks: List<ContentBlock>): String {
    val b = StringBuilder()
    for (block in blocks) {
        when (block) {
            is ContentBlock.Text -> {
                // "left" is left out because it matches the default; other values become an inline
                // style that alignOf reads back, e.g. center gives ' style="text-align: center"'.
                val a = block.align?.takeIf { it != "left" }?.let { " style=\"text-align: $it\"" } ?: ""
                val body = runsToHtml(block.runs)
                when (block.kind) {
                    TextKind.Heading2 -> b.append("<h2$a>$body</h2>")
                    TextKind.Heading3 -> b.append("<h3$a>$body</h3>")
                    // Quote and Code write no align. A blockquote around a p reparses as Quote,
                    // and the inner code tag makes reparsed code runs carry the code flag.
                    TextKind.Quote -> b.append("<blockquote><p>$body</p></blockquote>")
                    TextKind.Code -> b.append("<pre><code>$body</code></pre>")
                    TextKind.Paragraph -> b.append("<p$a>$body</p>")
                }
            }
            is ContentBlock.ListBlock -> {
                val tag = if (block.ordered) "ol" else "ul"
                b.append("<$tag>")
                // Each item is wrapped in li and p. On reparsing, the p end adds a "\n" run, and
                // trimmed drops it at the li end, so <li><p>x</p></li> gives the item [x].
                for (item in block.items) b.append("<li><p>${runsToHtml(item)}</p></li>")
                b.append("</$tag>")
            }
            is ContentBlock.Img -> b.append(
                "<img src=\"${escapeHtml(block.src)}\" alt=\"${escapeHtml(block.alt)}\">",
            )
            ContentBlock.Divider -> b.append("<hr>")
        }
    }
    return b.toString()
}
