/*
 * Fetches announcement data by passing straight through to the API client's announcements call.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.AnnouncementsData
import com.p2p.detska_sit.api.ApiClient

internal suspend fun loadAnnouncements(api: ApiClient): AnnouncementsData = api.announcements()
