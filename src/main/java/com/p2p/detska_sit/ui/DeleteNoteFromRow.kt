package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Note

/** Delete [note] from the list row. */
internal suspend fun deleteNoteFromRow(api: ApiClient, note: Note) {
    // Same call as the detail-screen delete; errors reach the caller.
    api.deleteNote(note.id)
}
