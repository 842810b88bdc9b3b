package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient

import kotlinx.serialization.json.JsonObject

/**
 * editId is only read here; it stays set after the save.
 */
suspend fun saveHelpContactAction(api: ApiClient, schoolId: String, body: JsonObject, editId: MutableState<String?>) {
    // An existing edit id means the contact is updated rather than created
    api.saveHelpContact(schoolId, body, editId.value != null)
}
