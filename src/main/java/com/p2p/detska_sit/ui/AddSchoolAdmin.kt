/*
 * Registers a user as admin of a school, then clears the pending user id.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.AdminSchool
import com.p2p.detska_sit.api.ApiClient

internal suspend fun addSchoolAdmin(
    client: ApiClient,
    school: AdminSchool,
    userId: String,
    addUserId: MutableState<String?>,
) {
        client.addSchoolAdmin(school.id, userId)
        // Skipped if addSchoolAdmin throws, so the id stays set.
        addUserId.value = null
    }
