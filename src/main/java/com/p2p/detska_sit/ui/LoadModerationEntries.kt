/*
 * Fetches moderation entries from the API, reading the filter's current value once per call.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ModerationEntry

internal suspend fun loadModerationEntries(
    api: ApiClient, filter: MutableState<String>
): List<ModerationEntry> = api.moderation(filter.value)
