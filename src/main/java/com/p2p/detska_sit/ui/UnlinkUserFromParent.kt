/*
 * Unlinks the user with the given id from this parent, passing the parent's id first.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

internal suspend fun unlinkUserFromParent(client: ApiClient, parent: AdminUser, userId: String) {
        client.unlinkParent(parent.id, userId)
    }
