package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Set `remindAt` of the note with id [target] to the ISO time of the
 * picked [reminder].
 */
internal suspend fun updateNoteReminder(
    api: ApiClient,
    target: String,
    reminder: PickedReminder,
) {
    // The target id and reminder.iso are both sent exactly as given.
    api.updateNote(
        target,
        buildJsonObject { put("remindAt", reminder.iso) },
    )
}
