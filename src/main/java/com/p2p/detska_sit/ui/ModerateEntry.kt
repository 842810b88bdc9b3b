/*
 * Sends one moderation action for an entry, with any note typed for it, through runAction. It then
 * stores the result message and increments a reload counter when done is non-null.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ModerationEntry

internal suspend fun moderateEntry(
    successText: String, api: ApiClient, item: ModerationEntry, action: String,
    notes: SnapshotStateMap<String, String>, messageState: MutableState<UiMessage?>,
    reloadState: MutableState<Int>,
) {
    val (done, result) = runAction(successText) {
        // An entry with no note sends an empty string.
        api.moderate(item.id, action, notes[item.id].orEmpty())
    }
    messageState.value = result
    // Reload the list only when the action succeeded.
    if (done != null) reloadState.value += 1
}
