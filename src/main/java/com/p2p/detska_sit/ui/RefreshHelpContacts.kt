/*
 * Reloads one school's help contacts into list and puts any error into message.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.HelpContact

suspend fun refreshHelpContacts(api: ApiClient, schoolId: String, list: MutableState<List<HelpContact>>, message: MutableState<UiMessage?>) {
    val (rows, error) = runAction(null) { loadHelpContacts(api, schoolId) }
    // A null result still overwrites list, leaving it empty.
    list.value = rows ?: emptyList()
    // Only a non-null error is written, so an earlier message otherwise stays.
    error?.let { message.value = it }
}
