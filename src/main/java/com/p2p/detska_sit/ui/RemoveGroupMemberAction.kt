/*
 * Removes a member from a group, identifying them by the group id and the member's userId.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminGroup
import com.p2p.detska_sit.api.AdminMember
import com.p2p.detska_sit.api.ApiClient

suspend fun removeGroupMemberAction(api: ApiClient, group: AdminGroup, member: AdminMember) {
    api.removeMember(group.id, member.userId)
}
