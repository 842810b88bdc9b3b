package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Обзор курса «Детская сеть»: уроки с прогрессом/оценкой + общий счётчик.
 */
@Serializable
data class AcademyOverview(
    val lessons: List<AcademyLessonRow>,
    val completed: Int,
    val total: Int,
)
