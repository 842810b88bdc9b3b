package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.I18n
import com.p2p.detska_sit.i18n.tr

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.statement.readRawBytes
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import kotlinx.serialization.json.Json

private val apiJson = Json {
    // Unknown fields from the server are skipped instead of failing decoding.
    ignoreUnknownKeys = true
    explicitNulls = false
}

class ApiClient(
    private val baseUrl: String,
    /** Vrací aktuální token, nebo null, když žádný není. */
    private val tokenProvider: () -> String?,
) {

    /** Volá se při neplatné session. */
    var onUnauthorized: (() -> Unit)? = null

    private val client = HttpClient {
        install(ContentNegotiation) { json(apiJson) }
    }

    private fun url(path: String) = baseUrl.trimEnd('/') + path

    suspend fun uploadPhoto(bytes: ByteArray, mimeType: String): Profile {
        val response = try {
            client.submitFormWithBinaryData(
                url = url("/api/me/avatar"),
                formData = formData {
                    append("file", bytes, Headers.build {
                        append(HttpHeaders.ContentType, mimeType)
                        append(
                            HttpHeaders.ContentDisposition,
                            "filename=\"fotka.${mimeType.substringAfter('/')}\"",
                        )
                    })
                },
            ) {
                // Without a token the request is sent with no Authorization header.
                tokenProvider()?.let { bearerAuth(it) }
                header("Accept-Language", I18n.locale)
            }
        } catch (_: Exception) {
            // Any failure before a response arrives, such as no network or a timeout, becomes an
            // ApiException with status 0, so 0 means no HTTP response was received.
            throw ApiException(tr("Nepodařilo se spojit se serverem. Zkontroluj připojení k internetu."), 0)
        }
        if (!response.status.isSuccess()) {
            // Zpráva ze serveru, jinak obecná chyba s kódem.
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(message, response.status.value)
        }
        return response.body()
    }

    suspend fun removePhoto(): Profile {
        val response = send(HttpMethod.Delete, "/api/me/avatar")
        if (!response.status.isSuccess()) {
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(message, response.status.value)
        }
        return response.body()
    }

    /** Stáhne raw bajty obrázku z dané cesty. */
    suspend fun fileBytes(path: String): ByteArray {
        val response = send(HttpMethod.Get, path)
        if (!response.status.isSuccess()) {
            throw ApiException(tr("Obrázek se nepodařilo načíst."), response.status.value)
        }
        return response.readRawBytes()
    }

}
