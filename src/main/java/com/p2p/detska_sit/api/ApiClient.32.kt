package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.I18n
import com.p2p.detska_sit.i18n.tr
import com.p2p.detska_sit.platform.PickedImage
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The token is read on every request, so a changed token applies at once; when it is null, no
 * Authorization header is sent.
 */
class ApiClient(private val tokenProvider: () -> String?, private val client: HttpClient) {
    suspend fun createPost(groupId: String, content: String, image: PickedImage?) {
        val response = if (image != null) {
            try {
                val postUrl = url("/api/posts")
                val parts = formData {
                    append("groupId", groupId)
                    append("content", content)
                    image.fileName?.let { append("fileName", it) }
                    // A named file goes up as a document, anything else as an image named after its MIME subtype.
                    val ext = if (image.fileName != null) "dokument.pdf"
                        else ("obrazek." + image.mimeType.substringAfter('/'))
                    append("file", image.bytes, Headers.build {
                        append(HttpHeaders.ContentType, image.mimeType)
                        append(HttpHeaders.ContentDisposition, "filename=\"$ext\"")
                    })
                }
                client.post {
                    setBody(MultiPartFormDataContent(parts))
                    url(postUrl)
                    tokenProvider()?.let { bearerAuth(it) }
                    header("Accept-Language", I18n.locale)
                }
            } catch (e: Exception) {
                throw ApiException(tr("Nepodařilo se spojit se serverem. Zkontroluj připojení k internetu."), 0)
            }
        } else {
            // Without an image, the post goes as JSON through send instead of multipart.
            send(HttpMethod.Post, "/api/posts", buildJsonObject {
                put("groupId", groupId)
                put("content", content)
            })
        }
        if (!response.status.isSuccess()) {
            // If the error body can't be read as ErrorResponse, the user gets a generic message
            // with the HTTP status code.
            val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
            throw ApiException(message, response.status.value)
        }
        response.body<JsonObject>()
    }

}
