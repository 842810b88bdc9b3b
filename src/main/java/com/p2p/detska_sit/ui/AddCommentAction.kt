/*
 * Sends the comment field's trimmed text as a new comment on the post and returns the created
 * comment.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallComment
import com.p2p.detska_sit.api.WallPost

suspend fun addCommentAction(client: ApiClient, post: WallPost, text: MutableState<String>): WallComment {
    // Only a trimmed copy is sent; the field itself keeps its spaces.
    return client.addComment(post.id, text.value.trim())
}
