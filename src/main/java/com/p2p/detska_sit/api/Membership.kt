/*
 * Serializable record pairing a group and its school with one role.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/**
 * With no defaults, decoding throws when any field is absent.
 */
@Serializable
data class Membership(
    val groupId: String,
    val groupName: String,
    val groupType: String,
    val schoolId: String,
    val schoolName: String,
    val role: String
)
