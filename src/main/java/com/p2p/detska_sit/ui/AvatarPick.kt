/*
 * Uploads a picked image as the profile photo and turns the outcome into a message for the user.
 * pickAvatar holds the busy flag only around the upload, passes any saved profile to the callback,
 * and then stores the message chosen by avatarPickMessage.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Permissions
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.platform.PickedImage

/**
 * When saved is null, feedback must be non-null, or the `!!` throws. The review check is tested
 * before the parent-approval mode, so a photo in review always gets the moderator text.
 */
internal fun avatarPickMessage(saved: Profile?, feedback: UiMessage?, perms: Permissions): UiMessage = when {
    saved == null -> feedback!!
    saved.photoInReview -> UiMessage(tr("Fotku teď zkontroluje moderátor. Do té doby se zobrazuje tvůj avatar."))
    perms.avatarMode == "PHOTO_WITH_APPROVAL" -> UiMessage(
        tr(
            "Fotka čeká na schválení rodičem. Do té doby se zobrazuje tvůj avatar.",
        ),
    )
    else -> UiMessage(tr("Profilová fotka nahrána."))
}

internal fun setAvatarMessage(message: MutableState<UiMessage?>, value: UiMessage) {
    message.value = value
}

internal suspend fun pickAvatar(
    api: ApiClient,
    image: PickedImage,
    perms: Permissions,
    busy: MutableState<Boolean>,
    avatarMessage: MutableState<UiMessage?>,
    onProfileChange: (Profile) -> Unit,
) {
    setBusy(busy, true)
    // Null is passed as the success text because the success message is chosen afterwards from the
    // saved profile and the permissions.
    val (saved, feedback) = runAction(null, { uploadAvatar(api, image) })
    setBusy(busy, false)
    if (saved != null) onProfileChange(saved)
    setAvatarMessage(avatarMessage, avatarPickMessage(saved, feedback, perms))
}
