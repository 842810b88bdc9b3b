package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

// This file shows part of the ApiClient class: the lookup of help contacts for a school.
// Members used here, declared in other parts of the class:
//   suspend fun send(method: HttpMethod, path: String, body: JsonObject? = null): HttpResponse
class ApiClient {
    // Loads the help contacts of a school. On failure, the server's error message is used
    // if it can be read; otherwise a generic message with the status code.
    suspend fun schoolHelpContacts(schoolId: String): List<HelpContact> {
        val resp = send(HttpMethod.Get, "/api/admin/schools/$schoolId/help-contacts")
        if (resp.status.isSuccess()) return resp.body()
        // A body that is missing or isn't an ErrorResponse gives null here, so a parse failure
        // never replaces the HTTP error.
        val error = runCatching { resp.body<ErrorResponse>().error }.getOrNull()
        // The status code fills {1}, e.g. 404, and is also passed to ApiException.
        throw ApiException(error ?: tr("Něco se nepovedlo (chyba {1}).", resp.status.value), resp.status.value)
    }

    private val client: HttpClient
}
