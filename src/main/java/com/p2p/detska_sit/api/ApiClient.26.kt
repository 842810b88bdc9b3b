package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonObject

class ApiClient(private val client: HttpClient) {

    /** Uloží kontakt (vytvoří, nebo upraví podle `edit`). */
    suspend fun saveHelpContact(schoolId: String, body: JsonObject, edit: Boolean) {
        val path = "/api/admin/schools/$schoolId/help-contacts"
        val resp = send(if (edit) HttpMethod.Patch else HttpMethod.Post, path, body)
        if (resp.status.isSuccess()) {
            // A successful reply must still parse as a JSON object, otherwise this throws.
            resp.body<JsonObject>()
            return
        }
        // If the error body cannot be read as an ErrorResponse, the message falls back to the
        // translated text carrying the status code.
        val msg = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value)
        throw ApiException(msg, resp.status.value)
    }

    suspend fun deleteHelpContact(schoolId: String, id: String) {
        // The id is URL-encoded so characters like & or = stay inside the single id parameter.
        delete("/api/admin/schools/$schoolId/help-contacts?id=" + id.encodeURLParameter())
    }
}
