package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AcademyLessonRow
import com.p2p.detska_sit.api.ApiClient

/** Загружает полную карточку выбранного урока академии. */
suspend fun fetchAcademyLesson(api: ApiClient, row: AcademyLessonRow) = api.academyLesson(row.id)
