package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(private val client: HttpClient) {

    /** Imports a timetable from raw text. */
    suspend fun importTimetable(schoolId: String, text: String, apply: Boolean): TimetableImportResult {
        val body = buildJsonObject { put("schoolId", schoolId); put("text", text); put("apply", apply) }
        val response = send(HttpMethod.Post, "/api/timetable/import", body)
        // Only a 2xx status is decoded as the result; any other status ends in ApiException
        // carrying that status code.
        if (response.status.isSuccess()) return response.body()
        // Falls back to a generic message when the error body can't be read
        throw ApiException(runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
    }

    /** Loads the academy overview. */
    @Throws(ApiException::class)
    suspend fun academy(): AcademyOverview {
        val response = send(HttpMethod.Get, "/api/academy")
        if (response.status.isSuccess()) return response.body()
        // If the error body can't be decoded as ErrorResponse, the translated generic text is used
        // instead, with the HTTP status code filling {1}.
        throw ApiException(runCatching { response.body<ErrorResponse>().error }.getOrNull() ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
    }
}
