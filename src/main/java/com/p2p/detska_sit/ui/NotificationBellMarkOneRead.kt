/*
 * Marks a single notification read, then always reloads the bell so it matches the server.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.BellData
import com.p2p.detska_sit.api.BellItem

internal suspend fun notificationBellMarkOneRead(
    item: BellItem,
    api: ApiClient,
    bell: MutableState<BellData>,
) {
    // Already-read items skip the request but still get reloaded.
    if (!item.read) {
        try {
            api.markNotificationsRead(listOf(item.id))
        } catch (_: Throwable) { }
    }
    notificationBellLoad(api, bell)
}
