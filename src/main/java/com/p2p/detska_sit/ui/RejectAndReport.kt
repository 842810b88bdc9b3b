/*
 * Runs the photo rejection through runAction and shows the second element of the returned pair as
 * the UI message.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Approval
import com.p2p.detska_sit.i18n.tr

internal suspend fun rejectAndReport(
    api: ApiClient,
    approval: Approval,
    message: MutableState<UiMessage?>,
    reload: MutableState<Int>
) {
    message.value = runAction(tr("Fotka zamítnuta.")) {
        rejectPhoto(api, approval)
    }.second
    // Incremented after every attempt, success or failure; for example, 3 becomes 4.
    reload.value = reload.value + 1
}
