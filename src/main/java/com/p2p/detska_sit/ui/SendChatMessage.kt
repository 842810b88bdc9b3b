package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient

/** Отправляет текст в групповой семейный диалог или в личный peer-чат. */
suspend fun sendChatMessage(family: Boolean, api: ApiClient, peerId: String, textState: MutableState<String>) = if (family) api.sendFamilyMessage(textState.value) else api.sendMessage(peerId, textState.value)
