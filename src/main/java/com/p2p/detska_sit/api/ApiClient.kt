package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.I18n
import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class ApiClient(private val tokenProvider: () -> String?) {

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val client = HttpClient {
        install(ContentNegotiation) { json(json) }
        // Non-2xx responses must come back as responses so parse can read the server's error text.
        // Otherwise the client throws, and send's catch reports it as a connection failure with
        // code 0.
        expectSuccess = false
    }

    /**
     * Paths are expected to start with "/". Trimming stops a base URL ending in "/" from producing
     * "//".
     */
    private fun url(path: String) = ApiConfig.baseUrl.trimEnd('/') + path

    // Any failure while sending is reported as a connection error with code 0.
    private suspend fun send(
        method: HttpMethod,
        path: String,
        body: JsonObject? = null,
    ): HttpResponse = try {
        client.request(url(path)) {
            this.method = method
            // The token is read on every request, and no Authorization header is sent when it is
            // null.
            tokenProvider()?.let { bearerAuth(it) }
            header("Accept-Language", I18n.locale)
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
    } catch (e: Exception) {
        throw ApiException(tr("Nepodařilo se spojit se serverem. Zkontroluj připojení k internetu."), 0)
    }

    // Non-success responses use the server's error text if it can be read, otherwise a generic message.
    private suspend inline fun <reified T> HttpResponse.parse(): T {
        if (!status.isSuccess()) {
            val msg = runCatching { body<ErrorResponse>().error }.getOrNull()
            throw ApiException(msg ?: tr("Něco se nepovedlo (chyba {1}).", status.value), status.value)
        }
        return body()
    }

    private suspend inline fun <reified T> get(path: String): T =
        send(HttpMethod.Get, path).parse()

    /**
     * The default empty object still sends a JSON "{}" body with a Content-Type header.
     */
    private suspend inline fun <reified T> post(path: String, body: JsonObject = JsonObject(emptyMap())): T =
        send(HttpMethod.Post, path, body).parse()

    private suspend inline fun <reified T> patch(path: String, body: JsonObject): T =
        send(HttpMethod.Patch, path, body).parse()
}
