package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Элемент справочника.
 */
@Serializable
data class DirectoryItem(
    val key: String,
    val redIzo: String? = null,
    val schoolId: String? = null,
    val name: String,
    val city: String? = null,
    val address: String? = null,
    val region: String? = null,
    val kinds: String = "",
    val inSystem: Boolean = false,
)
