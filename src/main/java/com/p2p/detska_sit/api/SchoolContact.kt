package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** What a parent sees of a school: its address, admins and teachers. */
@Serializable
data class SchoolContact(
    val name: String,
    val city: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val web: String? = null,
    val admins: List<ContactPerson> = emptyList(),
    val teachers: List<ContactTeacher> = emptyList(),
)
