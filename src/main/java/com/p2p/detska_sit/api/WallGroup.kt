/*
 * Serializable record of a wall group with its school, posting right, audience and display name.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be missing from decoded input.
 */
@Serializable
data class WallGroup(
    val id: String,
    val name: String,
    val type: String,
    val schoolName: String,
    val canPost: Boolean = false,
    val audience: String = "GROUP",
    /** По умолчанию совпадает с [name]. */
    val groupName: String = name,
)
