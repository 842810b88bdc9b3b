/*
 * Deletes the given group on the server by its id.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminGroup
import com.p2p.detska_sit.api.ApiClient

suspend fun deleteGroupAction(api: ApiClient, group: AdminGroup) {
    api.deleteGroup(group.id)
}
