/*
 * Reports a comment as "COMMENT" and passes one message to onMessage: a UiMessage built from the
 * first result when it is non-null, otherwise runAction's own message.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.WallComment

internal suspend fun reportCommentAndNotify(
    onMessage: (UiMessage?) -> Unit,
    api: ApiClient,
    comment: WallComment,
) { val (s, message) = runAction { api.report("COMMENT", comment.id) }; onMessage(if (s != null) UiMessage(s) else message) }
