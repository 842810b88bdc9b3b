/*
 * Serializable message record whose label becomes empty when absent from input.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class LastMessage(
    val content: String,
    val createdAt: String,
    val label: String = "",
    val mine: Boolean,
)
