/*
 * Serializable pair of announcement items and targets, each list defaulting to empty.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementsData(
    val items: List<Announcement> = emptyList(),
    val targets: List<AnnouncementTarget> = emptyList()
)
