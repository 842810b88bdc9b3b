/*
 * Serializable ownership record: a global flag plus owned schools and groups.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * Missing school or group lists decode as empty; global stays required.
 */
@Serializable
data class CmsOwners(
    val global: Boolean,
    val schools: List<CmsOwnerSchool> = emptyList(),
    val groups: List<CmsOwnerGroup> = emptyList(),
)
