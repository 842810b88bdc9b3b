/*
 * Sends a flipped activity exception for a calendar lesson, stores runAction's message in message,
 * and increments reload only when the pair's first value is non-null.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CalendarEvent
import com.p2p.detska_sit.i18n.tr

internal suspend fun calendarAllowActivityAction(
    event: CalendarEvent,
    api: ApiClient,
    message: MutableState<UiMessage>,
    reload: MutableState<Int>
) {
    // The text describes the state after the toggle, because setLessonException sends the opposite
    // of allowActivity: true means it is being switched off.
    val okText = if (event.allowActivity) tr(
        "Během hodiny {1} se zeď a zprávy zase vypnou.", event.title
    ) else tr(
        "Během hodiny {1} zůstane zeď a zprávy zapnuté.", event.title
    )
    val ok = runAction(okText) { setLessonException(api, event) }
    message.value = ok.second
    if (ok.first != null) reload.value++
}
