/*
 * Deletes one announcement through the API inside runAction, always stores the failure half of its
 * result as the message, and bumps the reload counter only when a success value came back.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.Announcement
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr

internal suspend fun deleteAnnouncementAction(
    api: ApiClient,
    announcement: Announcement,
    message: MutableState<UiMessage>,
    reload: MutableState<Int>,
) {
    val (success, failure) = runAction(tr("Oznámení bylo smazáno.")) {
        api.deleteAnnouncement(announcement.id)
    }
    message.value = failure
    if (success != null) {
        reload.value = reload.value + 1
    }
}
