/*
 * Provides parts of a content editor: audience-filter toggling, saving an edit, a link dialog's
 * URL field and buttons, and a formatting toolbar. State lives in MutableState holders owned by
 * the caller, and these functions only read or write them, so a dialog closes when its show flag
 * is set to false. The toolbar applies no formatting itself: it sends marker pairs to onWrap or
 * calls onLink, and the caller applies them.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Removes s if it is already selected and adds it otherwise; for example, toggling "a" when the
 * selection is ["a"] would leave an empty list, so the state is left unchanged.
 */
internal fun toggleAudience(s: String, l: MutableState<List<String>>) {
    var list: List<String>
    if (l.value.contains(s)) {
        list = l.value - s
    } else {
        list = l.value + s
    }

    // Must keep at least one filter ticked.
    if (list.isNotEmpty()) {
        // Rebuilding from AUDIENCE_LABELS keys puts the list in label order whatever the click
        // order was, and drops any value that is not one of those keys.
        val listOrder = AUDIENCE_LABELS.map { it.first } // keep canonical order
        list = listOrder.filter { it in list }
        l.value = list
    }
}

private fun saveAudience(
    coroutineScope: CoroutineScope,
    onBack: () -> Unit,
    client: ApiClient,
    aud: String,
    audSet: MutableState<List<String>>,
) {
    // Fire-and-forget: the caller's scope owns the coroutine, so if that scope is cancelled, the
    // publish is cancelled with it.
    coroutineScope.launch {
        publishEdit(onBack, client, aud, audSet)
    }
}

/* -------------------- Editor dialog -------------------- */

private fun editText(l: MutableState<String>) =
    l.value

/**
 * Shows the URL held in editText, and writes each keystroke straight back into that same state.
 */
@Composable
private fun EditTextField(
    editText: MutableState<String>,
) {
    val text = editText(editText)
    // Without keys, this lambda is created once and keeps writing to the holder passed on first
    // composition.
    val onChange = remember { { t: String -> editText.value = t } }
    OutlinedTextField(
        value = text,
        onValueChange = onChange,
        label = { Text("URL") },
        singleLine = true,
    )
}

@Composable
private fun WrapButton(
    editingBlock: MutableState<EditBlock?>,
    editText: MutableState<String>,
    showEdit: MutableState<Boolean>,
) {
    // The URL is read when the click happens, not when the lambda is created, so for URL "x" the
    // selection becomes [selection](x); the dialog closes even when no block is being edited.
    val onClick = remember(editingBlock) {
        {
            editingBlock.value?.let { blk ->
                wrapSelection(blk, "[", "](${editText(editText)})")
            }
            showEdit.value = false
        }}
    Button(onClick = onClick) { Text(tr("Použít")) }
}

@Composable
private fun CancelButton(show: MutableState<Boolean>) {
    // Only hides the dialog; the block and the typed URL are left as they are.
    val onClick = remember { { show.value = false } }
    TextButton(onClick) { Text(tr("Zrušit")) }
}

/* -------------------- Helpers -------------------- */

@Composable
internal fun FormatToolbar(enabled: Boolean, onWrap: (String, String) -> Unit, onLink: () -> Unit) {
    // Draws a light rounded, bordered strip; FlowRow wraps the buttons onto new lines when the
    // width is too narrow.
    FlowRow(
        modifier = Modifier.fillMaxWidth().background(tc(0xFFF8FAFC), RoundedCornerShape(8.dp))
            .border(1.dp, Slate200, RoundedCornerShape(8.dp)).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) { FormatToolbarItems(enabled, onWrap, onLink) }
}


@Composable
private fun FlowRowScope.FormatToolbarItems(enabled: Boolean, onWrap: (String, String) -> Unit, onLink: () -> Unit) {
    // Keyed on onWrap, so a new callback from the caller rebuilds these lambdas instead of calling
    // a stale one.
    val onBold = remember(onWrap) { {onWrap("**", "**")} }
    val onItalic = remember(onWrap) { {onWrap("*", "*")} }
    val onUnderline = remember(onWrap) { {onWrap("__", "__")} }
    val onStrike = remember(onWrap) { {onWrap("~~", "~~")} }
    // Wraps onLink so that it matches the no-argument action type that Fmt expects.
    val insertLink = remember(onLink)  { {onLink()} }
    val fmts = listOf(
        Fmt("B", weight = FontWeight.Bold, action = onBold),
        Fmt("I", style = FontStyle.Italic, action = onItalic),
        Fmt("U", deco = TextDecoration.Underline, action = onUnderline),
        Fmt("S", deco = TextDecoration.LineThrough, action = onStrike),
        Fmt(tr("🔗 Odkaz"), action = insertLink),
    )
    // Destructuring is positional: it follows Fmt's declared field order (label, weight, style,
    // deco, action; Fmt.kt), so reordering those fields would silently pass values into the wrong
    // Text parameters.
    for ((label, weight, style, deco, action) in fmts) {
        // The single enabled flag turns all five buttons on or off together, including the link
        // button.
        TextButton(
            onClick = action,
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
        ) { Text(label, fontWeight = weight, fontStyle = style, textDecoration = deco) }
    }
}
