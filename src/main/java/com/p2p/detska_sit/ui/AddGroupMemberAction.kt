/*
 * Adds memberId to the group under the role held in role, then clears userId.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.AdminGroup
import com.p2p.detska_sit.api.ApiClient

suspend fun addGroupMemberAction(api: ApiClient, group: AdminGroup, memberId: String, role: MutableState<String>, userId: MutableState<String?>) {
    api.addMember(group.id, memberId, role.value)
    // Reached only when addMember returns normally, so a thrown error leaves userId set.
    userId.value = null
}
