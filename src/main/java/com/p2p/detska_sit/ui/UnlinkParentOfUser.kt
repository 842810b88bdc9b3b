/*
 * Unlinks the parent with the given id from this user, passing the user's id second.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

internal suspend fun unlinkParentOfUser(client: ApiClient, user: AdminUser, parentId: String) {
        client.unlinkParent(parentId, user.id)
    }
