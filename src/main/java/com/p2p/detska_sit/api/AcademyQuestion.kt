/*
 * Serializable question text paired with its list of answer options.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class AcademyQuestion(val question: String, val options: List<String>)
