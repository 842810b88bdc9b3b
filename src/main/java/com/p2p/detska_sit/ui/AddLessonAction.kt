/*
 * Sends a new lesson to the API, tagged with its group.
 */
package com.p2p.detska_sit.ui

import com.p2p.detska_sit.api.ApiClient
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Add lesson. */
internal suspend fun addLessonAction(
    api: ApiClient,
    groupId: String,
    body: JsonObject,
) {
    // Body entries are copied after groupId, so a groupId key in body replaces the argument.
    api.addLesson(buildJsonObject { put("groupId", groupId); body.forEach { (k, v) -> put(k, v) } })
}
