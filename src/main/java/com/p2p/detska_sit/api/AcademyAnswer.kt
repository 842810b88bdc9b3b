/*
 * A serializable result holding whether an answer was right, the correct option's index and an
 * explanation.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable data class AcademyAnswer(
    val correct: Boolean,
    val correctIndex: Int,
    val explanation: String
)
