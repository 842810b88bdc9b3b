/*
 * Fetches calendar data by passing straight through to the API client's calendar call.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CalendarData

internal suspend fun loadCalendar(api: ApiClient): CalendarData = api.calendar()
