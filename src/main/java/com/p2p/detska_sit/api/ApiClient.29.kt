package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(
    baseUrl: String,
    engine: HttpClientEngine = Android.create(),
) {
    /**
     * Trailing slashes are dropped because the paths passed to send start with '/'; a base ending
     * in '/' would otherwise yield '//api/terms'.
     */
    private val url = baseUrl.trimEnd('/')
    private val client = HttpClient(engine) {
        install(ContentNegotiation) {
            // Unknown JSON fields are ignored, so extra server fields don't make decoding fail.
            json(Json { ignoreUnknownKeys = true })
        }
    }

    /**
     * Přehled zakázaných pojmů — jen ke čtení.
     */
    suspend fun terms(): TermsOverview {
        val r = send(HttpMethod.Get, "/api/terms")
        if (r.status.isSuccess()) return r.body<TermsOverview>()
        // The error body may not parse as ErrorResponse; then a generic message with the HTTP
        // status code is used instead.
        throw ApiException(
            runCatching { r.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value), r.status.value
        )
    }

    /**
     * Přidá pojem ke kategorii — buď ho zablokuje, nebo (při [exception]) naopak
     * povolí. Vrátí zprávu od serveru.
     */
    suspend fun addTerm(phrase: String, category: String, exception: Boolean = false): String {
        val body = buildJsonObject {
            put("phrase", phrase)
            put("category", category)
            // Exceptions are sent as ALLOW, everything else as BLOCK.
            put("kind", if (exception) "ALLOW" else "BLOCK")
        }
        val r = send(HttpMethod.Post, "/api/terms", body)
        if (r.status.isSuccess()) return r.body<TermAdded>().message
        throw ApiException(
            runCatching { r.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", r.status.value), r.status.value
        )
    }

}
