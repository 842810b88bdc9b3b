package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import kotlin.time.Duration

/**
 * Add a new note, then clear the draft text, the picked delay and the
 * exact reminder.
 */
internal suspend fun addNoteAndReset(
    api: ApiClient,
    title: String,
    remindAt: String?,
    text: MutableState<String>,
    remind: MutableState<Duration?>,
    exact: MutableState<PickedReminder?>,
) {
    // Fields are cleared only after addNote returns, so a thrown error keeps the draft for retry.
    api.addNote(title, remindAt)
    text.value = ""
    remind.value = null
    exact.value = null
}
