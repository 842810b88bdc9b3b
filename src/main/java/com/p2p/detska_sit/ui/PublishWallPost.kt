/*
 * Publishes a post to a group while the publishing flag is raised, then shows the outcome message;
 * on success it clears the draft text, image and link preview and bumps the reload counter.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.LinkPreview
import com.p2p.detska_sit.api.WallGroup
import com.p2p.detska_sit.platform.PickedImage
import kotlinx.coroutines.delay

internal suspend fun publishWallPost(
    link: String?,
    publishing: MutableState<Boolean>,
    api: ApiClient,
    group: WallGroup,
    text: MutableState<String>,
    image: MutableState<PickedImage?>,
    message: MutableState<UiMessage?>,
    preview: MutableState<LinkPreview?>,
    reload: MutableState<Int>,
) {
    publishing.value = true
    // The text is trimmed before sending, and the image may be null.
    val published = runAction { api.createPost(group.id, text.value.trim(), image.value) }
    publishing.value = false
    // The message is set whether or not the post succeeded, so a failure still reaches the UI.
    message.value = published.second
    // With a link, reload once more after a delay
    if (published.first != null) { text.value = ""; image.value = null; preview.value = null; reload.value += 1; if (link != null) { delay(4_000); reload.value += 1 } }
}
