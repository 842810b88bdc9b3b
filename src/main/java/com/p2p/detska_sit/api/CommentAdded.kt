/*
 * Serializable id plus nested WallComment, which must have its own serializer.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class CommentAdded(
    val id: String,
    val comment: WallComment
)
