package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CalendarEvent

// Obrátí povolení zdi a zpráv během hodiny podle stavu v události.
internal suspend fun setLessonException(api: ApiClient, event: CalendarEvent) =
    api.setLessonException(event.id, !event.allowActivity)
