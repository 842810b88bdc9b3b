/*
 * Loads a child's ScreenTime rule by id straight from ApiClient.screenTime.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ScreenTime

internal suspend fun childScreenTimeFetch(
    api: ApiClient,
    childId: String
): ScreenTime = api.screenTime(childId)
