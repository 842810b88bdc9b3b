/*
 * Sends a note's whole new share list to the server in an update body holding only the shareWith
 * field.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Note
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Send the new share list to the server. */
internal suspend fun updateNoteShareWith(
    api: ApiClient,
    note: Note,
    next: List<String>,
) {
    api.updateNote(
        note.id,
        buildJsonObject {
            // Each entry becomes a JSON string, so an empty next list sends an empty array rather
            // than null.
            put("shareWith", JsonArray(next.map { JsonPrimitive(it) }))
        },
    )
}
