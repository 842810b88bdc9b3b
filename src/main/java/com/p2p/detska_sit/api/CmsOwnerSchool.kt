/*
 * Serializable school record; id and name have no defaults, so both must be present when decoding.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class CmsOwnerSchool(val id: String, val name: String)
