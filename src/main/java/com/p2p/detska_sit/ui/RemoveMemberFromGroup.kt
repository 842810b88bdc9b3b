/*
 * Removes a user from a group, passing the group's id and then the user's id.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminGroup
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

internal suspend fun removeMemberFromGroup(client: ApiClient, group: AdminGroup, user: AdminUser) {
        client.removeMember(group.id, user.id)
    }
