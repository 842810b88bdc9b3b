/*
 * Asks the client to delete one comment, identified only by its id.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallComment

suspend fun deleteCommentAction(client: ApiClient, comment: WallComment) {
    client.deleteComment(comment.id)
}
