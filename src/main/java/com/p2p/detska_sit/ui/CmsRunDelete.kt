package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient

/** Delete the page; on success fire [onDone], else show the error. */
internal suspend fun runCmsDelete(
    onDone: () -> Unit,
    api: ApiClient,
    pageId: String,
    messageState: MutableState<UiMessage?>,
) {
    val (done, message) = runAction(null, { deleteCmsPage(api, pageId) })
    // A null result from runAction marks failure. Only then is the message shown; otherwise the
    // caller's callback runs.
    if (done != null) onDone() else messageState.value = message
}
