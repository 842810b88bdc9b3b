package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** The school a group belongs to. */
@Serializable
data class SchoolRef(val id: String, val name: String)
