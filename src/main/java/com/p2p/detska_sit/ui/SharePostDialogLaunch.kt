/*
 * Shares a post through runAction with the sent confirmation text, then passes the second element
 * of its result, possibly null, to onDone.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr

internal suspend fun sharePostDialogLaunch(
    onDone: (UiMessage?) -> Unit,
    api: ApiClient,
    target: String,
    postId: String,
    note: MutableState<String>,
) {
    onDone(runAction(tr("Příspěvek je odeslaný.")) { sharePostDialogSend(api, target, postId, note) }.second)
}
