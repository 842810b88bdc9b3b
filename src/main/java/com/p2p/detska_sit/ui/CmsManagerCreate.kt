/*
 * Creates a CMS entry from the current value, owner and typed title; success opens the new id for
 * editing, failure shows the returned message.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient

import kotlinx.coroutines.CoroutineScope

// Создаёт запись через cmsCreate и открывает её редактирование; при ошибке показывает сообщение.
internal suspend fun CoroutineScope.cmsManagerCreate(
    onEdit: (String) -> Unit, api: ApiClient, owner: String,
    current: MutableState<String>, newTitle: MutableState<String>, messageState: MutableState<UiMessage?>,
) {
    val (id, message) = runAction(null) { api.cmsCreate(current.value, owner, newTitle.value, DEFAULT_VISIBILITY.getValue(current.value)) }
    // The title is cleared only on success, so a failed attempt keeps the typed text.
    if (id != null) { newTitle.value = ""; onEdit(id) } else messageState.value = message
}
