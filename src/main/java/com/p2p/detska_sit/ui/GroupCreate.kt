/*
 * Creates a group from the current name and type, then clears only the name; if the request
 * throws, the name stays.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

internal suspend fun createGroupAndResetName(
    api: ApiClient,
    schoolId: String,
    name: MutableState<String>,
    type: MutableState<String>
) {
    api.createGroup(schoolId, name.value, type.value)
    name.value = ""
}
