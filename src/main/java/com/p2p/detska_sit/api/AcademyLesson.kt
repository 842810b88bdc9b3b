package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Урок «Академии»: разделы для чтения и тест.
 */
@Serializable
data class AcademyLesson(
    val id: String,
    val title: String,
    val description: String,
    val minutes: Int,
    val sections: List<AcademySection> = emptyList(),
    val quiz: List<AcademyQuestion> = emptyList(),
)
