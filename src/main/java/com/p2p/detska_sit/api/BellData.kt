/*
 * Holds the notification bell state as serializable data: unread count, quiet flag and items.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx decoding accepts input that omits it.
 */
@Serializable
data class BellData(
    val unread: Int = 0,
    val quiet: Boolean = false,
    val items: List<BellItem> = emptyList(),
)
