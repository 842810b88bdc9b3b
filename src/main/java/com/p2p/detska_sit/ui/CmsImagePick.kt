package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.platform.PickedImage

/**
 * Run the whole picked-image flow: upload it, then drop the returned picture
 * as a new image block right after the focused block, or at the end when
 * nothing is focused. While the upload runs [busy] is true.
 */
internal suspend fun pickCmsImage(
    blocks: SnapshotStateList<EditBlock>,
    busy: MutableState<Boolean>,
    api: ApiClient,
    pageId: String,
    image: PickedImage,
    focused: MutableState<EditBlock?>,
    messageState: MutableState<UiMessage?>,
) {
    busy.value = true
    val (uploaded, message) = runAction(null, { uploadCmsImage(api, pageId, image) })
    // Cleared before the result is checked, so both the success and error paths end with busy
    // false.
    busy.value = false
    if (uploaded != null) {
        val after = focused.value
        // A focused block at index 2 puts the image at 3. If the focused block is no longer in the
        // list, indexOf gives -1, so the image goes first.
        val at = if (after != null) blocks.indexOf(after) + 1 else blocks.size
        // nextBlockId++ gives each new block a fresh id.
        blocks.add(at.coerceIn(0, blocks.size), EditBlock(nextBlockId++, EditKind.Image, src = uploaded.url))
        // A held image is still inserted locally; only the notice differs.
        if (uploaded.held) {
            messageState.value = UiMessage(tr("Obrázek teď zkontroluje moderátor. Ostatní ho uvidí, až ho schválí."))
        }
    } else {
        messageState.value = message
    }
}
