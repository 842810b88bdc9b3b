package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class ApiClient(private val client: HttpClient) {

    /**
     * Only a 2xx response is decoded as CmsSaved; every other status ends in ApiException, never a
     * null result.
     */
    suspend fun cmsSave(id: String, body: JsonObject): CmsSaved {
        val resp = send(HttpMethod.Patch, "/api/cms/pages/$id", body)
        if (resp.status.isSuccess()) return resp.body()
        // Prefer the server's error text; fall back to a generic message with the status code
        val message = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("N\u011bco se nepovedlo (chyba {1}).", resp.status.value)
        // The status code travels with the message, so callers can branch on specific codes rather
        // than parsing the text.
        throw ApiException(message, resp.status.value)
    }

    suspend fun cmsDelete(id: String) { delete("/api/cms/pages/$id") }

    /**
     * Same contract as cmsSave: success decodes CmsImageUploaded, failure throws ApiException.
     */
    suspend fun cmsUploadImage(pageId: String, bytes: ByteArray, mimeType: String): CmsImageUploaded {
        val resp = uploadMultipart("/api/cms/pages/$pageId/images", bytes, mimeType)
        if (resp.status.isSuccess()) return resp.body()
        // Prefer the server's error text; fall back to a generic message with the status code
        val message = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("N\u011bco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(message, resp.status.value)
    }

}
