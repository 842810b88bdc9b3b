/*
 * Switches the profile to a preset avatar by sending a one-key update.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Profile
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun updateAvatarPreset(api: ApiClient, key: String): Profile = api.updateMe(
    buildJsonObject {
        put("avatarPreset", key)
    },
)
