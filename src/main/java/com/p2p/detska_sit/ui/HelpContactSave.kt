/*
 * Builds a JSON body from the help contact form states and saves it through runAction, picking the
 * success text by whether an edit id is set. The message is always stored; only a non-null result
 * clears the form and increments reload, so a failed save keeps the typed values.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.i18n.tr
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun saveHelpContact(
    editId: MutableState<String?>,
    title: MutableState<String>,
    name: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    note: MutableState<String>,
    forChildren: MutableState<Boolean>,
    userId: MutableState<String?>,
    api: ApiClient,
    schoolId: String,
    message: MutableState<UiMessage?>,
    reload: MutableState<Int>
) {
    val body = buildJsonObject {
        // The id key appears only when editing; with a null editId the body has no id at all.
        editId.value?.let { put("id", it) }
        put("title", title.value)
        put("name", name.value)
        put("phone", phone.value)
        put("email", email.value)
        put("note", note.value)
        put("forChildren", forChildren.value)
        // A missing user is sent as an empty string rather than omitted.
        put("userId", userId.value ?: "")
    }
    // runAction yields the action's result (null on failure) and the message to show
    val (ok, msg) = runAction(
        if (editId.value != null) tr("Kontakt je upraven\u00fd.") else tr("Kontakt je p\u0159idan\u00fd."),
        { saveHelpContactAction(api, schoolId, body, editId) }
    )
    message.value = msg
    if (ok != null) {
        // Setting editId back to null makes the next save take the add path.
        editId.value = null
        title.value = ""
        name.value = ""
        phone.value = ""
        email.value = ""
        note.value = ""
        forChildren.value = false
        userId.value = null
        reload.value = reload.value + 1
    }
}
