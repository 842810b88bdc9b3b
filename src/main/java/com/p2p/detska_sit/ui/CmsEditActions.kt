/*
 * Helpers for the CMS page editor. A save action runs in a coroutine, raises a busy flag around
 * saveCmsPage and then reports the result. Other helpers set the block being edited and draw a row
 * of add-block buttons plus an optional image button that is disabled while a Boolean state is
 * true.
 */
package com.p2p.detska_sit.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Saves the edited page; on success the slug returned by the server replaces the local one.
private fun cmsEditSave(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: ApiClient,
    pageId: String,
    blocks: SnapshotStateList<EditBlock>,
    title: MutableState<String>,
    slug: MutableState<String>,
    visibility: MutableState<String>,
    published: MutableState<Boolean>,
    showInMenu: MutableState<Boolean>,
    sortOrder: MutableState<String>,
    audience: MutableState<List<String>>,
    inHeader: MutableState<Boolean>,
    inSidebar: MutableState<Boolean>,
    message: MutableState<UiMessage?>,
): Job = scope.launch {
    // Set before the request starts, so the image button stays disabled while it runs.
    busy.value = true
    // The first value is checked for null before its slug is used. The second value is always
    // shown as the message.
    val (saved, result) = runAction(tr("Uloženo.")) {
        saveCmsPage(api, pageId, blocks, title, slug, visibility, published, showInMenu, sortOrder, audience, inHeader, inSidebar)
    }
    // Cleared before the message is shown, so the image button is enabled again once the result
    // appears.
    busy.value = false
    message.value = result
    if (saved != null) slug.value = saved.slug
}

private fun selectEditBlock(editing: MutableState<EditBlock?>, block: EditBlock) {
    editing.value = block
}

@Composable
private fun FlowRowScope.cmsEditBlockButtons(
    onExtra: (() -> Unit)?,
    list: SnapshotStateList<EditBlock>,
    state: MutableState<Boolean>,
) {
    // Image is not in this list, so the only other button is the one for onExtra.
    listOf(
        EditKind.Paragraph, EditKind.Heading2, EditKind.Heading3,
        EditKind.Bullets, EditKind.Numbered, EditKind.Quote, EditKind.Divider,
    ).forEach { k ->
        OutlinedButton(onClick = { addEditBlock(list, k) }) { Text("+ ${k.label}") }
    }
    // A null onExtra draws no image button at all.
    if (onExtra != null) {
        // Disabled while an action is running.
        OutlinedButton(onClick = onExtra, enabled = !state.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📷 ")
                Text("Obrázek")
            }
        }
    }
}

/**
 * The id comes from the counter shared with toEditBlocks and the editor screen, which keeps ids
 * unique for key(block.id).
 */
private fun addEditBlock(list: SnapshotStateList<EditBlock>, kind: EditKind) {
    // Postfix increment, so the first block gets id 0.
    list.add(EditBlock(nextBlockId++, kind))
}
