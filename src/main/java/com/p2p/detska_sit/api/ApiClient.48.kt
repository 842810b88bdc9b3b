package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.I18n
import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(
    private val tokenProvider: () -> String?,
    private val client: HttpClient,
) {
    /** Import textu do školy; i odpověď 422 nese [ImportResult]. */
    suspend fun schoolImport(text: String, schoolId: String?, apply: Boolean): ImportResult {
        val resp = send(HttpMethod.Post, "/api/school-import", buildJsonObject {
            // A null schoolId is sent as an empty string, never omitted.
            put("text", text); put("schoolId", schoolId ?: ""); put("apply", apply)
        })
        // A 422 still carries an ImportResult body, so it is decoded like a success rather than
        // thrown.
        if (resp.status.value == 422 || resp.status.isSuccess()) return resp.body<ImportResult>()
        // An unparsable error body falls back to the generic message with the status code.
        val err = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        throw ApiException(err ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

    /** Pošle obrázek jako multipart v poli "file"; při chybě sítě [ApiException]. */
    private suspend fun uploadMultipart(path: String, bytes: ByteArray, mimeType: String): HttpResponse {
        try {
            return client.submitFormWithBinaryData(
                url = url(path),
                formData = formData {
                    append("file", bytes, Headers.build {
                        append(HttpHeaders.ContentType, mimeType)
                        // Extension comes from the MIME subtype, e.g. "image/png" gives
                        // "obrazek.png".
                        append(HttpHeaders.ContentDisposition, "filename=\"obrazek.${mimeType.substringAfter('/')}\"")
                    })
                },
            ) {
                // Without a token the request is sent unauthenticated.
                tokenProvider()?.let { bearerAuth(it) }
                header("Accept-Language", I18n.locale)
            }
        } catch (_: Exception) {
            // Status 0 marks failure with no HTTP response; any exception here maps to it.
            throw ApiException(tr("Nepodařilo se spojit se serverem. Zkontroluj připojení k internetu."), 0)
        }
    }
}
