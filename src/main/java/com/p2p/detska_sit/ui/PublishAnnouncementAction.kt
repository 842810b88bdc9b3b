/*
 * Publishes an announcement to the selected target with trimmed title and body, and always shows
 * runAction's failure half as the message. On success it clears both fields and bumps the reload
 * counter.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr

internal suspend fun publishAnnouncementAction(
    api: ApiClient,
    target: MutableState<String?>,
    title: MutableState<String>,
    body: MutableState<String>,
    message: MutableState<UiMessage>,
    reload: MutableState<Int>,
) {
    val (success, failure) = runAction(tr("Oznámení je zveřejněné.")) {
        // The !! means a target must be set before this is called.
        api.publishAnnouncement(target.value!!, title.value.trim(), body.value.trim())
    }
    message.value = failure
    if (success != null) {
        title.value = ""
        body.value = ""
        reload.value = reload.value + 1
    }
}
