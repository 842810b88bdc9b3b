/*
 * Wraps a serializable list of reaction summaries, which is empty when the field is missing from
 * the input.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ReactionsResult(val reactions: List<ReactionSummary> = emptyList())
