/*
 * Fetches release data through runAction with no message text and stores only the data half.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ReleasesData

internal suspend fun loadAboutReleases(api: ApiClient, state: MutableState<ReleasesData?>) {
    val (data, _) = runAction(null) {
        fetchReleases(api)
    }
    // The message half is ignored, so failures show nothing here.
    state.value = data
}
