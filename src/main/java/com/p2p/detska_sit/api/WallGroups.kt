package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** The groups whose walls the user may read. */
@Serializable
data class WallGroups(val groups: List<WallGroup> = emptyList())
