/*
 * Serializable parent-to-child ID pair; neither field has a default, so decoding requires both.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ParentLink(
    val parentId: String,
    val childId: String,
)
