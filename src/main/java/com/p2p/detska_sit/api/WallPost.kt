package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** Публикация в ленте. */
@Serializable
data class WallPost(
    val id: String,
    val content: String,
    val createdAt: String,
    /** Короткая подпись поста. */
    val label: String = "",
    val author: MessagePerson,
    val group: WallGroupRef? = null,
    val mine: Boolean = false,
    val canDelete: Boolean = false,
    val reactions: List<ReactionSummary> = emptyList(),
    val comments: List<WallComment> = emptyList(),
    val canComment: Boolean = false,
    val images: List<PostImage> = emptyList(),
    val preview: LinkPreview? = null,
    val documents: List<PostDocument> = emptyList(),
)
