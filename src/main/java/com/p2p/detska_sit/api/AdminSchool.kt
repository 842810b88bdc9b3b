package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** A school in the administration overview, with its details, admins and groups. */
@Serializable
data class AdminSchool(
    val id: String,
    val name: String,
    val city: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val web: String? = null,
    val admins: List<String> = emptyList(),
    val members: List<AdminMember> = emptyList(),
    val groups: List<AdminGroup> = emptyList(),
    val classes: Int = 0,
    val clubs: Int = 0,
    val students: Int = 0,
    val parents: Int = 0,
)
