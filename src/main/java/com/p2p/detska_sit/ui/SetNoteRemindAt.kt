package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Note
import kotlin.time.Duration
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Update [note]'s `remindAt` from [delay], or clear it with a JSON null
 * when there is no reminder time.
 */
internal suspend fun setNoteRemindAt(
    api: ApiClient,
    note: Note,
    delay: Duration?,
) {
    api.updateNote(
        note.id,
        buildJsonObject {
            val at = remindAt(delay)
            // The key is always sent: with no reminder time it holds JSON null instead of being
            // left out.
            if (at == null) put("remindAt", JsonNull) else put("remindAt", at)
        },
    )
}
