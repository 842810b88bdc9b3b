/*
 * Asks the server to drop the user's photo by sending an update whose only field is removePhoto
 * set to true.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AdminUser
import com.p2p.detska_sit.api.ApiClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun removeUserPhoto(
    client: ApiClient,
    user: AdminUser,
) {
    client.updateUser(user.id, buildJsonObject {
        put("removePhoto", true)
    })
}
