package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class ApiClient(private val baseUrl: String) {
    private val client = HttpClient {
        install(ContentNegotiation) { json(AppJson) }
    }


    // ── V akademii se učíme ───────────────────────────────────────────────
    suspend fun academyLesson(id: String): AcademyLesson =
        json(send(HttpMethod.Get, "/api/academy/$id"))

    suspend fun academyAnswer(id: String, answers: List<Int>): AcademyResult =
        json(send(HttpMethod.Post, "/api/academy/$id", buildJsonObject {
            // Answers keep list order as a JSON number array, e.g. [2, 0, 1].
            put("answers", JsonArray(answers.map { JsonPrimitive(it) }))
        }))

    // Decodes a successful response, otherwise throws with the server's error message or a generic one.
    private suspend inline fun <reified T> json(resp: HttpResponse): T {
        if (resp.status.isSuccess()) return resp.body()
        // A body that is empty or doesn't match ErrorResponse gives null here, so the HTTP error
        // still surfaces.
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        // The fallback fills {1} with the status code, e.g. 503; the code also travels on the
        // exception.
        throw ApiException(msg ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }
}
