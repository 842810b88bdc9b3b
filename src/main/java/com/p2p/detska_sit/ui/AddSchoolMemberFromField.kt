/*
 * Adds the user as a MEMBER of the school whose id is s, then clears addSchool.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

suspend fun addSchoolMemberFromField(
    client: ApiClient,
    s: String,
    user: AdminUser,
    addSchool: MutableState<String?>,
) {
    client.addSchoolMember(
        s,
        user.id,
        "MEMBER"
    )
    // Skipped when the request throws, so a failed add keeps the typed value.
    addSchool.value = null
}
