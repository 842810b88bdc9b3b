/*
 * Serializable id-and-label pair; both fields are required when decoding.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementTarget(val id: String, val label: String)
