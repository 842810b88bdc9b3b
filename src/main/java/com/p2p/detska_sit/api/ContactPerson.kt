/*
 * Serializable contact with required id and name; email defaults to null when omitted.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class ContactPerson(val id: String, val name: String, val email: String? = null)
