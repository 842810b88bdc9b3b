/*
 * Serializable outcome holding a pass flag, a score against a total, and per-answer results.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Because results defaults to an empty list, input without that field still decodes.
 */
@Serializable
data class AcademyResult(
    val passed: Boolean,
    val score: Int,
    val total: Int,
    val results: List<AcademyAnswer> = emptyList(),
)
