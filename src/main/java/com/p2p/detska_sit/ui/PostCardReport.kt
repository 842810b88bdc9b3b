/*
 * Reports a post and shows either the returned text or the message from runAction.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallPost

/** Пожаловаться на пост. */
suspend fun postCardReport(onMessage: (UiMessage?) -> Unit, client: ApiClient, post: WallPost) {
    val (reason, message) = runAction(null) { reportPostAction(client, post) }
    // A non-null reason is wrapped in a new UiMessage. Otherwise the message, possibly null, is
    // passed on.
    onMessage(if (reason != null) UiMessage(reason) else message)
}
