/*
 * Deletes a comment through the client, passes on the message, then removes the comment from the
 * card's list.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallComment

/** удалить комментарий */
suspend fun postCardDeleteComment(onMessage: (UiMessage?) -> Unit, client: ApiClient, comment: WallComment, comments: MutableState<List<WallComment>>) {
    val (result, message) = runAction(null) { deleteCommentAction(client, comment) }
    onMessage(message)
    if (result != null) {
        // Matching by id drops every entry with that id. The list is replaced, not mutated, so
        // Compose sees the change.
        comments.value = comments.value.filterNot { it.id == comment.id }
    }
}
