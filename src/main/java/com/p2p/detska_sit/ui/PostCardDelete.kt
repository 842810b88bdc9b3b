/*
 * Deletes a post from its card, passes on the message, then lets the caller drop the card.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallPost

/** удалить пост */
suspend fun postCardDelete(onMessage: (UiMessage?) -> Unit, onRemoved: () -> Unit, client: ApiClient, post: WallPost) {
    val (result, message) = runAction(null) { deletePostAction(client, post) }
    // The message is passed on even when null, and always before onRemoved runs.
    onMessage(message)
    if (result != null) onRemoved()
}
