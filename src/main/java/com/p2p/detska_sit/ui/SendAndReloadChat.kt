/*
 * Sends the typed text through sendChatMessage with a busy flag set around the call. On success it
 * clears the input and notice, reloads the thread and calls onChanged. On failure it only shows
 * the message.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.MessageThread

/** Отправляет сообщение и обновляет выбранный диалог. */
suspend fun sendAndReloadChat(sendingState: MutableState<Boolean>, family: Boolean, api: ApiClient, peerId: String, textState: MutableState<String>, noticeState: MutableState<UiMessage?>, threadState: MutableState<MessageThread?>, onChanged: () -> Unit) {
    sendingState.value = true
    val (sent, message) = runAction(null) { sendChatMessage(family, api, peerId, textState) }
    sendingState.value = false
    if (sent != null) {
        textState.value = ""
        noticeState.value = null
        // If the reload fails, the previous thread stays in place instead of becoming null.
        threadState.value = runCatching { loadChatPane(family, api, peerId) }.getOrNull() ?: threadState.value
        onChanged()
    } else noticeState.value = message
}
