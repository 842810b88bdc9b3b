/*
 * Checks the profile settings rules: a pupil's photo upload waits for a parent, ema may only pick
 * avatar presets, and only image content types become a profile photo. status reduces a refused
 * call to its HTTP status.
 */
package com.p2p.detska_sit.api

import com.p2p.detska_sit.ServerRule
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test

/** The replacement server's rules behind the settings screen. */
class SettingsTest {
    @get:Rule val rule = ServerRule()

    private fun status(block: suspend () -> Unit): Int =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException).status

    /**
     * Three bytes are enough: the tests check the declared content type and that the bytes come
     * back unchanged, not that they decode as an image.
     */
    private val photo = byteArrayOf(1, 2, 3)

    @Test fun aPupilsPhotoWaitsForAParentAndTheYoungestOnlyPickPresets() = runBlocking {
        val pupil = rule.clientOf("tomas").uploadPhoto(photo, "image/png")
        // For tomas the upload lands in pendingPhotoUrl, the same URL the server's user record
        // holds, while the visible avatar photo stays null.
        assertNotNull(pupil.pendingPhotoUrl)
        assertNull(pupil.avatar.photoUrl)
        assertEquals(pupil.pendingPhotoUrl, rule.server.userByLogin("tomas")!!.pendingPhotoUrl)

        val ema = rule.clientOf("ema")
        assertEquals("PRESET", ema.me().permissions.avatarMode)
        assertEquals(403, status { ema.uploadPhoto(photo, "image/png") })
        // In PRESET mode both the upload and a bio change get 403. A known preset is saved, and an
        // unknown preset name gets 400.
        assertEquals(403, status { ema.updateMe(buildJsonObject { put("bio", "Ahoj") }) })
        assertEquals("dog", ema.updateMe(buildJsonObject { put("avatarPreset", "dog") }).avatar.preset)
        assertEquals(400, status { ema.updateMe(buildJsonObject { put("avatarPreset", "dragon") }) })
    }

    @Test fun onlyAnImageBecomesTheProfilePhoto() = runBlocking {
        val parent = rule.clientOf("rodic")
        assertEquals(400, status { parent.uploadPhoto(photo, "application/pdf") })
        val url = parent.uploadPhoto(photo, "image/jpeg").avatar.photoUrl!!
        assertEquals(photo.toList(), parent.fileBytes(url).toList())
        // Removing the photo leaves the avatar without a photo URL.
        assertNull(parent.removePhoto().avatar.photoUrl)
    }
}
