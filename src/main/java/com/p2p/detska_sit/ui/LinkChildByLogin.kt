package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient

internal suspend fun linkChildByLogin(
    client: ApiClient,
    parent: AdminUser,
    childId: String,
    linkChildState: MutableState<String?>,
) {
        // The parent is identified by its login, the child by its id
        client.linkParentByLogin(parent.username, childId)
        // Cleared only after the call returns, so a failed link keeps the selection.
        linkChildState.value = null
    }
