package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client for the backend API.
 * - Every non-2xx response is surfaced as [ApiException] with a MESSAGE that is
 *   already in the current UI language - the UI only `e.message`s.
 * - All calls are suspend - run them inside a coroutine scope (e.g. LaunchedEffect).
 */
class ApiClient(private val client: HttpClient) {

    // --- Reminders --------------------------------------------------------------------------

    /**
     * Bell contents for the signed-in parent.
     * Best-effort is the CALLER's job (may null); this throws on failure.
     */
    suspend fun notifications(): BellData {
        val r = send(HttpMethod.Get, "/api/notifications")
        // The status code fills the {1} slot of the fallback text (503 gives "(chyba 503)") and is
        // also passed as the exception's code.
        return if (r.status.isSuccess()) r.body() else throw ApiException(
            // Server error text if the body parses, otherwise a generic localized message.
            runCatching { r.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", r.status.value),
            r.status.value
        )
    }

    /** Mark history items read: a list of ids, or null to mark ALL read. */
    suspend fun markNotificationsRead(ids: List<String>?) {
        val body = buildJsonObject {
            // Only null sends "all": true. An empty list still goes out as "ids": [] and is never
            // turned into mark-all.
            if (ids == null) put("all", true)
            else put("ids", kotlinx.serialization.json.JsonArray(ids.map { JsonPrimitive(it) }))
        }
        val r = send(HttpMethod.Post, "/api/notifications", body)
        // The success body is still decoded as a JSON object even though the result is dropped, so
        // a 2xx reply whose body is not an object throws here.
        if (r.status.isSuccess()) r.body<JsonObject>() else throw ApiException(
            runCatching { r.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", r.status.value),
            r.status.value
        )
    }
}
