package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Note
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Flip the `done` flag on [note] by sending the inverse of its current
 * value to the server.
 */
internal suspend fun toggleNoteDone(api: ApiClient, note: Note) {
    // Only `done` is sent, holding the inverse of this copy's flag.
    api.updateNote(
        note.id,
        buildJsonObject { put("done", !note.done) },
    )
}
