package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient

/** Load overview. */
internal suspend fun loadTimetableOverview(api: ApiClient) = api.timetableOverview()
