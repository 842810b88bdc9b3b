/*
 * Asks the client to delete one post, identified only by its id.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallPost

suspend fun deletePostAction(client: ApiClient, post: WallPost) {
    client.deletePost(post.id)
}
