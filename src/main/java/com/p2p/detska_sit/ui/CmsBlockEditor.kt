/*
 * Renders an editable card for a single content block and writes every edit straight into the
 * EditBlock's own properties: kind, align, alt and text. Moving, deleting and focus are not
 * handled here; they go to the caller through onMove, onDelete and onFocus. The header row shows
 * either a fixed kind label or a kind picker, then alignment buttons for some text kinds, then the
 * move and delete buttons. The body below is chosen by block.kind.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr

// Editor of one content block: kind picker, alignment and move/delete buttons,
// followed by the text, image or divider content of the block.
@Composable
internal fun BlockEditor(
    block: EditBlock,
    client: ApiClient,
    isFirst: Boolean,
    isLast: Boolean,
    onFocus: () -> Unit,
    onMove: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(tc(0xFFFFFFFF), RoundedCornerShape(10.dp))
            .border(1.dp, Slate200, RoundedCornerShape(10.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // horní lišta bloku
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Image and Divider blocks only show their label, so this card cannot change their
            // kind.
            if (block.kind == EditKind.Image || block.kind == EditKind.Divider) {
                Text(block.kind.label, Modifier.weight(1f), color = Slate500, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            } else {
                // The options leave out Image and Divider, so a text block can switch only to
                // another text kind. Only block.kind is assigned, so the typed text stays when the
                // kind changes.
                Picker(
                    block.kind.label,
                    EditKind.entries.filter { it != EditKind.Image && it != EditKind.Divider }.map { it to it.label },
                    block.kind,
                    { block.kind = it },
                    Modifier.weight(1f),
                )
            }
            // Only Paragraph, Heading2 and Heading3 get alignment buttons. Switching to another
            // kind hides them but leaves block.align as it was.
            if (block.kind in setOf(EditKind.Paragraph, EditKind.Heading2, EditKind.Heading3)) {
                // The stored values are the strings "left", "center" and "right". The button whose
                // value matches block.align is drawn bold.
                for ((value, symbol) in listOf("left" to "⇤", "center" to "↔", "right" to "⇥")) {
                    TextButton(onClick = { block.align = value }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                        Text(symbol, fontWeight = if (block.align == value) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            // onMove receives a signed step: -1 moves the block up and 1 moves it down. The
            // buttons are disabled at the first and last position, so neither one asks to move
            // past either end.
            TextButton(onClick = { onMove(-1) }, enabled = !isFirst, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Icon(Icons.Outlined.ArrowUpward, null, modifier = Modifier.size(18.dp))
            }
            TextButton(onClick = { onMove(1) }, enabled = !isLast, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Icon(Icons.Outlined.ArrowDownward, null, modifier = Modifier.size(18.dp))
            }
            // Delete is always enabled and calls onDelete directly, with no confirmation step.
            TextButton(onClick = onDelete, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Icon(Icons.Outlined.Delete, null, modifier = Modifier.size(18.dp))
            }
        }
        when (block.kind) {
            EditKind.Image -> {
                // The preview reads block.src, but only alt can be edited here. This field does
                // not call onFocus.
                CmsImageView(block.src, block.alt, client)
                OutlinedTextField(
                    value = block.alt, onValueChange = { block.alt = it },
                    label = { Text("Popis obrázku (alt) – čte ho i prohlížeč") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true,
                )
            }
            EditKind.Divider -> {
                HorizontalDivider(color = Slate200)
            }
            else -> {
                // The style starts from the ambient text style. For example, Heading2 becomes 22
                // sp bold, Heading3 18 sp bold, Quote 16 sp italic, and every other kind 16 sp
                // with the inherited weight and style.
                val tStyle = LocalTextStyle.current.copy(
                    fontSize = when (block.kind) {
                        EditKind.Heading2 -> 22.sp
                        EditKind.Heading3 -> 18.sp
                        else -> 16.sp
                    },
                    fontWeight = if (block.kind == EditKind.Heading2 || block.kind == EditKind.Heading3) FontWeight.Bold else null,
                    fontStyle = if (block.kind == EditKind.Quote) FontStyle.Italic else null,
                )
                // onFocus fires only when the field gains focus, not when it loses it. Paragraph,
                // Bullets and Numbered get two minimum lines, while headings and Quote get one.
                // The list kinds show a placeholder asking for one item per line.
                OutlinedTextField(
                    value = block.text, onValueChange = { block.text = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged { if (it.isFocused) onFocus() },
                    textStyle = tStyle,
                    minLines = if (block.kind == EditKind.Paragraph || block.kind == EditKind.Bullets || block.kind == EditKind.Numbered) 2 else 1,
                    placeholder = {
                        Text(
                            if (block.kind in setOf(EditKind.Bullets, EditKind.Numbered))
                                tr("Každá položka na nový řádek") else tr("Začni psát…")
                        )
                    },
                )
            }
        }
    }
}
