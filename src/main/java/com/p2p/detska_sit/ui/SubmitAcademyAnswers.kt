package com.p2p.detska_sit.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.p2p.detska_sit.api.AcademyLesson
import com.p2p.detska_sit.api.ApiClient

/** Отправляет варианты теста на сервер, `-1` означает отсутствие ответа. */
suspend fun submitAcademyAnswers(api: ApiClient, lesson: AcademyLesson, answers: SnapshotStateList<Int?>) =
    api.academyAnswer(lesson.id, answers.map { answer -> answer ?: -1 })
