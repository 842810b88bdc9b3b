/*
 * Saves the edited profile. saveProfile sets busy, builds a body holding only the permitted
 * fields, sends it through updateProfile inside runAction, then clears busy before reporting the
 * result. pickAvatar also uses setBusy.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Permissions
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.i18n.tr

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal fun setProfileMessage(message: MutableState<UiMessage?>, value: UiMessage) {
    message.value = value
}

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

internal suspend fun saveProfile(
    api: ApiClient,
    perms: Permissions,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    email: MutableState<String>,
    bio: MutableState<String>,
    busy: MutableState<Boolean>,
    onProfileChange: (Profile) -> Unit,
    message: MutableState<UiMessage?>,
) {
    setBusy(busy, true)
    // Only fields the permissions allow editing are sent
    val body = buildJsonObject {
        // First and last name are sent together under the one name permission.
        if (perms.canEditName) {
            put("firstName", firstName.value)
            put("lastName", lastName.value)
        }
        if (perms.canEditEmail) {
            put("email", email.value)
        }
        // A bio limit of 0 or less means the bio key is left out entirely.
        if (perms.bioMaxLength > 0) {
            put("bio", bio.value)
        }
    }
    // tr("Uloženo.") is the text runAction is given for a successful save.
    val (saved, feedback) = runAction(tr("Uloženo."), { updateProfile(api, body) })
    setBusy(busy, false)
    // The callback runs only when a profile came back, and it runs before the message is set.
    if (saved != null) onProfileChange(saved)
    setProfileMessage(message, feedback)
}
