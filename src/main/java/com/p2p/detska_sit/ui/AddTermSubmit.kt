package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

/** Submits the add-term form; on a reply it clears the phrase and triggers a reload. */
internal suspend fun addTermSubmit(
    api: ApiClient,
    phrase: MutableState<String>,
    category: MutableState<String>,
    exception: MutableState<Boolean>,
    message: MutableState<UiMessage?>,
    reload: MutableState<Int>,
) {
    // A null reply counts as failure: the error is shown and the phrase kept.
    val (reply, error) = runAction(null) { addTermAction(api, phrase, category, exception) }
    message.value = if (reply != null) UiMessage(reply) else error
    // Clearing and bumping reload happen only after a reply, prompting a list refresh.
    if (reply != null) {
        phrase.value = ""
        reload.value++
    }
}
