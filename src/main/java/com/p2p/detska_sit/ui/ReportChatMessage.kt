package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.ChatMessage

/**
 * The family flag picks which report endpoint gets the message id.
 */
internal suspend fun reportChatMessage(
    family: Boolean, api: ApiClient, chatMessage: ChatMessage,
    notice: MutableState<UiMessage?>, reportTarget: MutableState<ChatMessage?>,
) {
    val (error, result) = runAction(null) {
        if (family) api.reportFamilyMessage(chatMessage.id) else api.reportMessage(chatMessage.id)
    }
    // The text returned by the report call is shown in place of the action's own message.
    notice.value = error?.let(::UiMessage) ?: result
    // Cleared on failure as well as success, so the report target never lingers.
    reportTarget.value = null
}
