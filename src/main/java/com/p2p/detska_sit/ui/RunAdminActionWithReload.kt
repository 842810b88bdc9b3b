package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

suspend fun runAdminActionWithReload(
    success: String,
    action: suspend () -> Unit,
    message: MutableState<UiMessage?>,
    reload: MutableState<Int>,
) {
    val (changed, uiMessage) = runAction(success) { action() }
    // Assigned on every call, so it replaces any earlier message, even with null.
    message.value = uiMessage
    // A successful action bumps the reload counter so the overview is fetched again
    if (changed != null) reload.value = reload.value + 1
}
