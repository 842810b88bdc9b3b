/*
 * Links a parent, given by login, to a user's id, then empties the login field.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

internal suspend fun linkParentByLoginToUser(
    client: ApiClient,
    user: AdminUser,
    parentLogin: String,
    parentLoginState: MutableState<String>,
) {
        client.linkParentByLogin(parentLogin, user.id)
        // Skipped if the link call throws, which keeps the typed login.
        parentLoginState.value = ""
    }
