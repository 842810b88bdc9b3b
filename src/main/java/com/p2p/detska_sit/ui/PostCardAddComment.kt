/*
 * Sends a comment from a post card and updates the card's list and input field with the outcome.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallComment
import com.p2p.detska_sit.api.WallPost

/** отправить комментарий */
suspend fun postCardAddComment(onMessage: (UiMessage?) -> Unit,
    client: ApiClient,
    post: WallPost,
    text: MutableState<String>,
    comments: MutableState<List<WallComment>>,
) {
    val (comment, message) = runAction(null) { addCommentAction(client, post, text) }
    // On a non-null comment it goes to the end of the list and the field is cleared. Otherwise the
    // field keeps its text so the user can retry, and the message goes to onMessage.
    if (comment != null) {
        comments.value = comments.value + comment
        text.value = ""
    } else onMessage(message)
}
