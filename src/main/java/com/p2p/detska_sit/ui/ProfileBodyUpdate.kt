/*
 * Sends a caller-built JSON body as a profile update, with no filtering.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Profile
import kotlinx.serialization.json.JsonObject

internal suspend fun updateProfile(api: ApiClient, body: JsonObject): Profile = api.updateMe(body)
