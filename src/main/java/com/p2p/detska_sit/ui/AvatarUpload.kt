/*
 * Forwards the picked image's bytes and MIME type to the photo upload call.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.Profile
import com.p2p.detska_sit.platform.PickedImage

internal suspend fun uploadAvatar(api: ApiClient, image: PickedImage): Profile = api.uploadPhoto(image.bytes, image.mimeType)
