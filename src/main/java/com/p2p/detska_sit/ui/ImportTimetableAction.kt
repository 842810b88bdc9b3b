package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient

/** Import timetable. */
internal suspend fun importTimetableAction(
    api: ApiClient,
    applyNow: Boolean,
    schoolIdState: MutableState<String?>,
    textState: MutableState<String>,
) = api.importTimetable(schoolIdState.value!!, textState.value, applyNow)
