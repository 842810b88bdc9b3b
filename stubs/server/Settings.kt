/*
 * The replacement server: the settings screen's own photo (upload, removal) and the app's releases.
 * The rest of the settings (names, bio, avatar preset, theme, language, notifications, password)
 * goes through PATCH /api/me and POST /api/me/password in Accounts.kt.
 */
package server

import com.p2p.detska_sit.api.AppRelease
import com.p2p.detska_sit.api.ReleaseDownload
import com.p2p.detska_sit.api.ReleasesData
import java.util.Collections
import java.util.WeakHashMap

/** Each server's releases of the app, newest first. */
private val releasesOf: MutableMap<StubServer, List<AppRelease>> = Collections.synchronizedMap(WeakHashMap())

private fun apk(version: String, size: Long) =
    ReleaseDownload("android", "Android (APK)", "bezpecna-sit-$version.apk", "/downloads/bezpecna-sit-$version.apk", size)

fun StubServer.settings() {
    releasesOf[this] = listOf(
        AppRelease("1.3.0", "2025-03-10", listOf("Klidový víkend i pro upozornění systému.", "Rychlejší načítání nástěnky."), listOf(apk("1.3.0", 18_400_000))),
        AppRelease("1.2.10", "2025-02-03", listOf("Vzhled Barevný.", "Opravy obrázkového hesla."), listOf(apk("1.2.10", 18_100_000))),
        AppRelease("1.2.9", "2025-01-12", listOf("Nápověda (wiki) v nastavení."), listOf(apk("1.2.9", 17_900_000))),
    )

    // A pupil's photo waits for a parent's approval; an adult's is shown at once.
    route("POST", "/api/me/avatar") {
        val me = user
        val mode = permissionsOf(me).avatarMode
        if (mode == "PRESET") throw HttpError(403, "Vlastní fotku si nahraješ, až budeš starší.")
        val file = parts["file"] ?: throw HttpError(400, "Chybí fotka.")
        if (file.contentType?.startsWith("image/") != true || file.bytes.isEmpty()) throw HttpError(400, "Fotka musí být obrázek.")
        val url = storeFile(file)
        if (mode == "PHOTO_WITH_APPROVAL") me.pendingPhotoUrl = url else me.photoUrl = url
        enc(profileOf(me))
    }
    route("DELETE", "/api/me/avatar") {
        val me = user
        me.photoUrl = null
        me.pendingPhotoUrl = null
        enc(profileOf(me))
    }
    route("GET", "/api/releases") {
        user // signed-in users only
        val releases = releasesOf.getValue(server)
        enc(ReleasesData(releases.first().version, releases))
    }
}
