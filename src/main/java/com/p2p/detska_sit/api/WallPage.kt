package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** One page of a wall, newest first; `more` tells that older posts exist. */
@Serializable
data class WallPage(val posts: List<WallPost> = emptyList(), val more: Boolean = false)
