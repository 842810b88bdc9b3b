/*
 * Files a report of kind "POST" against the post's id and returns the client's nullable text
 * answer.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallPost

suspend fun reportPostAction(client: ApiClient, post: WallPost): String? {
    return client.report("POST", post.id)
}
