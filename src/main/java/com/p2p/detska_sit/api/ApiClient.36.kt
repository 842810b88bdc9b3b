package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(
    private val getBaseUrl: () -> String,
    private val getToken: () -> String?,
) {
    private val client = HttpClient(Android) {
        install(ContentNegotiation) {
            json(Json {
                // Extra server fields are ignored; with explicitNulls off, missing nullable fields
                // decode as null.
                ignoreUnknownKeys = true
                encodeDefaults = false
                isLenient = true
                explicitNulls = false
            })
        }
        // Non-2xx responses do not throw here, so each call checks the status itself and turns the
        // error body into an ApiException.
        expectSuccess = false
    }

    suspend fun saveScreenTime(childId: String, rule: ScreenTime): ScreenTime {
        val body = buildJsonObject {
            put("dailyLimitMin", rule.dailyLimitMin)
            put("weekdayFrom", rule.weekdayFrom)
            put("weekdayTo", rule.weekdayTo)
            put("weekendFrom", rule.weekendFrom)
            put("weekendTo", rule.weekendTo)
        }
        val r = send(HttpMethod.Put, "/api/children/$childId/screen-time", body)
        if (r.status.isSuccess()) return r.body()
        // If the error body is not a parsable ErrorResponse, a generic translated message with the
        // status code is used instead, e.g. code 503.
        val msg = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }

    /** Odhlásí se na serveru. */
    @Throws(ApiException::class)
    suspend fun logout() {
        val r = send(HttpMethod.Post, "/api/mobile/logout", buildJsonObject {})
        // The success body must still parse as a JSON object, or this call throws.
        if (r.status.isSuccess()) { r.body<JsonObject>(); return }
        val msg = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }

    suspend fun childActivity(childId: String): ChildActivity {
        val r = send(HttpMethod.Get, "/api/children/$childId/activity")
        if (r.status.isSuccess()) return r.body()
        val msg = runCatching { r.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value)
        throw ApiException(msg, r.status.value)
    }

}
