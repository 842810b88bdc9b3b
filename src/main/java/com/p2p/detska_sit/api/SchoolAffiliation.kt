package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** A school that the user belongs to, with the role there. */
@Serializable
data class SchoolAffiliation(val id: String, val name: String, val role: String? = null)
