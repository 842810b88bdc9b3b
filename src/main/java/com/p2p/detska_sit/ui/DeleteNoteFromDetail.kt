package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Note

/** Delete [note] from the detail screen. */
internal suspend fun deleteNoteFromDetail(api: ApiClient, note: Note) {
    // Only the id is sent; deleteNote errors reach the caller.
    api.deleteNote(note.id)
}
