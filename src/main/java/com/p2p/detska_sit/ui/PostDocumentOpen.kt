/*
 * Downloads a post attachment and passes it to the platform opener, setting busy while working and
 * error afterwards.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.PostDocument
import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.platform.openDocument

internal suspend fun postDocumentOpen(
    doc: PostDocument,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    api: ApiClient,
) {
    busy.value = true
    error.value = null
    val bytes = try {
        api.fileBytes(doc.url)
    } catch (_: Throwable) {
        null
    }
    // A failed download gives the could-not-open text, a non-null openDocument result gives the
    // open-on-web hint, and otherwise error stays null.
    error.value = when {
        bytes == null -> tr("Dokument se nepodařilo otevřít.")
        openDocument(bytes, doc.name) != null -> tr("Dokument si otevřeš na webu.")
        else -> null
    }
    busy.value = false
}
