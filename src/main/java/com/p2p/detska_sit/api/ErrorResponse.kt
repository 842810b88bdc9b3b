/*
 * Serializable wrapper that carries one error message string as its only field.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val error: String)
