/*
 * Fetches the chosen lesson through runAction. A non-null lesson becomes current and clears the
 * old result. A null lesson changes only the message state.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.p2p.detska_sit.api.AcademyLesson
import com.p2p.detska_sit.api.AcademyLessonRow
import com.p2p.detska_sit.api.AcademyResult
import com.p2p.detska_sit.api.ApiClient

/** Открывает урок академии и подготавливает состояние ответов для теста. */
suspend fun openAcademyLesson(answers: SnapshotStateList<Int?>, api: ApiClient, row: AcademyLessonRow, lessonState: MutableState<AcademyLesson?>, resultState: MutableState<AcademyResult?>, messageState: MutableState<UiMessage?>) {
    val (lesson, message) = runAction(null) { fetchAcademyLesson(api, row) }
    if (lesson != null) {
        lessonState.value = lesson
        resultState.value = null
        answers.clear()
        // One null slot is added per quiz question, so three questions give [null, null, null],
        // and any question left unanswered is sent as -1.
        answers.addAll(lesson.quiz.map { null })
    } else {
        messageState.value = message
    }
}
