package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient {

    private val client: HttpClient

    suspend fun deleteLesson(id: String) {
        delete("/api/timetable/$id")
    }

    // PATCH jedné hodiny.
    suspend fun updateLesson(id: String, body: JsonObject) {
        val response = send(HttpMethod.Patch, "/api/timetable/$id", body)
        // The success body must still decode as a JSON object, although its value is discarded.
        if (response.status.isSuccess()) response.body<JsonObject>()
        else {
            // An error body that doesn't decode as ErrorResponse falls back to a generic message
            // carrying the status code, e.g. a 500 gives "chyba 500".
            val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(error, response.status.value)
        }
    }

    suspend fun saveBells(schoolId: String, bells: List<List<String>>) {
        val body = buildJsonObject {
            put("schoolId", schoolId)
            // Each inner list becomes a nested array of strings, e.g. [["a","b"]].
            put("bells", JsonArray(bells.map { JsonArray(it.map(::JsonPrimitive)) }))
        }
        val response = send(HttpMethod.Post, "/api/timetable/bells", body)
        if (response.status.isSuccess()) response.body<JsonObject>()
        else {
            val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(error, response.status.value)
        }
    }
}
