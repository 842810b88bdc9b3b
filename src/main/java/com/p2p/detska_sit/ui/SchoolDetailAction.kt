package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

suspend fun schoolDetailAction(success: String, action: suspend () -> Unit, message: MutableState<UiMessage>, reload: MutableState<Int>) {
    val (result, uiMessage) = runAction(success) { action() }
    // The message is assigned whether or not runAction produced a result.
    message.value = uiMessage
    // Reload only when the action produced a result
    result?.let { reload.value = reload.value + 1 }
}
