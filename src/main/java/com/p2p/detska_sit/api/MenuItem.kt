/*
 * Describes one menu entry by id, label and link target, with an alert flag.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Because alert has a default of false, input that leaves it out still decodes.
 */
@Serializable
data class MenuItem(
    val id: String,
    val label: String,
    val href: String,
    val alert: Boolean = false
)
