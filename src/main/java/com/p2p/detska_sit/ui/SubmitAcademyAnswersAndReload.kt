/*
 * Submits the answers and writes both the result and the message every time, so earlier values are
 * overwritten, with null where runAction gives none.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.p2p.detska_sit.api.AcademyLesson
import com.p2p.detska_sit.api.AcademyResult
import com.p2p.detska_sit.api.ApiClient

/** Отправляет ответы теста, сохраняет результат и запускает перезагрузку академии. */
suspend fun submitAcademyAnswersAndReload(api: ApiClient, lesson: AcademyLesson, answers: SnapshotStateList<Int?>, resultState: MutableState<AcademyResult?>, messageState: MutableState<UiMessage?>, reloadState: MutableState<Int>) {
    val (result, message) = runAction(null) { submitAcademyAnswers(api, lesson, answers) }
    resultState.value = result
    messageState.value = message
    // The counter goes up whether the submission succeeded or not, so observers of it reload the
    // academy either way.
    reloadState.value += 1
}
