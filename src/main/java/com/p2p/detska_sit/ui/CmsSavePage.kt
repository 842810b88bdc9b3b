/*
 * Reads every editor state holder once, packs the values into one JSON object and passes it to the
 * API client's save call, returning its result; edits made after the body is built are not sent.
 */
package com.p2p.detska_sit.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.p2p.detska_sit.api.ApiClient
import com.p2p.detska_sit.api.CmsSaved

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Build the patch from the current fields and ask the server to save it. */
internal suspend fun saveCmsPage(
    api: ApiClient,
    pageId: String,
    blocks: SnapshotStateList<EditBlock>,
    title: MutableState<String>,
    slug: MutableState<String>,
    visibility: MutableState<String>,
    published: MutableState<Boolean>,
    showInMenu: MutableState<Boolean>,
    sortOrder: MutableState<String>,
    audience: MutableState<List<String>>,
    inHeader: MutableState<Boolean>,
    inSidebar: MutableState<Boolean>,
): CmsSaved {
    val body = buildJsonObject {
        put("title", title.value)
        put("slug", slug.value)
        // The block list is serialized to a single HTML string by editBlocksToHtml, so the server
        // receives markup, not block objects.
        put("content", editBlocksToHtml(blocks))
        put("visibility", visibility.value)
        put("published", published.value)
        put("showInMenu", showInMenu.value)
        // A blank or non-numeric sort order such as "" or "3a" becomes 0 instead of failing; " 5"
        // also gives 0, since toIntOrNull does not trim.
        put("sortOrder", sortOrder.value.toIntOrNull() ?: 0)
        // Each audience entry becomes a JSON string in list order; an empty list sends [].
        put("audience", JsonArray(audience.value.map { JsonPrimitive(it) }))
        put("inHeader", inHeader.value)
        put("inSidebar", inSidebar.value)
    }
    return api.cmsSave(pageId, body)
}
