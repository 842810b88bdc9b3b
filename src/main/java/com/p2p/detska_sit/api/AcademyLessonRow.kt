/*
 * Serializable lesson row whose score, course and courseId default to null when missing from
 * input.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Only score, course and courseId have defaults, so decoding fails if any other field is absent.
 */
@Serializable
data class AcademyLessonRow(
    val id: String,
    val title: String,
    val description: String,
    val minutes: Int,
    val status: String,
    val score: Int? = null,
    val total: Int,
    val course: String? = null,
    val courseId: String? = null,
)
