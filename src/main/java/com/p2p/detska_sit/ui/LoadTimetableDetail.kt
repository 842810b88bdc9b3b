package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient

/** Load detail. */
internal suspend fun loadTimetableDetail(
    api: ApiClient,
    id: String,
) = api.timetableOf(id)
