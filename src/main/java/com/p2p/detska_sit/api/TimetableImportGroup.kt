/*
 * Serializable record of a group name with integer lessons and before values; every field must be
 * present when decoding.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class TimetableImportGroup(val name: String, val lessons: Int, val before: Int)
