/*
 * Sends edited lesson fields to the API, then leaves edit mode.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.TimetableEntryRow
import kotlinx.serialization.json.JsonObject

/** Update lesson. */
internal suspend fun updateLessonAction(
    api: ApiClient,
    row: TimetableEntryRow,
    body: JsonObject,
    editing: MutableState<String?>,
) {
    api.updateLesson(row.id, body)
    // Reached only if updateLesson returns without throwing, so a failed save keeps the editor
    // open.
    editing.value = null
}
