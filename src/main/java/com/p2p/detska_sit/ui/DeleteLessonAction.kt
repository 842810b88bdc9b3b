/*
 * Deletes a timetable entry through the API, identified only by its row id.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.TimetableEntryRow

/** Delete lesson. */
internal suspend fun deleteLessonAction(
    api: ApiClient,
    row: TimetableEntryRow,
) {
    api.deleteLesson(row.id)
}
