package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

/** A school's help contact; `userId` links it to an account. */
@Serializable
data class HelpContact(
    val id: String,
    val title: String,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val note: String? = null,
    val forChildren: Boolean = false,
    val userId: String? = null,
)
