/*
 * Saves a copy of the screen-time rule with its daily limit taken from the limit text.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ScreenTime
import kotlin.text.toIntOrNull

/**
 * toIntOrNull turns "90" into 90, and blank or non-numeric text into a null limit.
 */
internal suspend fun screenTimeSave(
    api: ApiClient,
    childId: String,
    rule: ScreenTime,
    limit: MutableState<String>
): ScreenTime =
    api.saveScreenTime(childId, rule.copy(dailyLimitMin = limit.value.toIntOrNull()))
