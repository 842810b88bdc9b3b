/*
 * Saves the screen-time rule through screenTimeSave, puts runAction's message in message, and
 * adopts the returned rule when the result is non-null.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ScreenTime
import com.p2p.detska_sit.i18n.tr

internal suspend fun screenTimeSaveAction(
    api: ApiClient,
    childId: String,
    rule: ScreenTime,
    limit: MutableState<String>,
    message: MutableState<UiMessage>,
    st: MutableState<ScreenTime?>
) {
    val ok = runAction(tr("Doba používání je uložená.")) {
        screenTimeSave(api, childId, rule, limit)
    }
    message.value = ok.second
    if (ok.first != null) {
        st.value = ok.first
        // The field is rewritten from the returned rule, so a null limit shows as empty text.
        limit.value = ok.first!!.dailyLimitMin?.toString() ?: ""
    }
}
