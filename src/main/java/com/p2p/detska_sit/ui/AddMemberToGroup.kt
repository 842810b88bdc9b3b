/*
 * Adds a user to a group as LEADER or MEMBER, then clears the add-group state.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

internal suspend fun addMemberToGroup(
    client: ApiClient,
    groupId: String,
    user: AdminUser,
    student: Boolean,
    leaderState: MutableState<Boolean>,
    addGroupState: MutableState<String?>,
) {
        // Students are always added as plain members
        val role = if (!student && leaderState.value) "LEADER" else "MEMBER"
        client.addMember(groupId, user.id, role)
        // Runs only when addMember returns normally, so a thrown error leaves the state set.
        addGroupState.value = null
    }
