/*
 * Serializable school id and name with its help contacts, which default to empty when omitted.
 */
package com.p2p.detska_sit.api

import kotlinx.serialization.Serializable

@Serializable
data class HelpSchool(
    val schoolId: String,
    val schoolName: String,
    val contacts: List<HelpContact> = emptyList(),
)
