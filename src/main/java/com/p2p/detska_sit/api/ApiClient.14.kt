package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file is one part of the ApiClient class. It holds the admin parent-link and
// unlink calls and the children listing.
// Members from other parts used here:
//   private suspend fun send(method: HttpMethod, path: String, body: JsonObject? = null): HttpResponse
//   private suspend fun delete(path: String): JsonObject
class ApiClient(
  baseUrl: String = DEFAULT_BASE_URL,
  private val tokenProvider: (() -> String?)? = null,
  private val zoneProvider: (() -> String?)? = null,
) {
  private val client =
    HttpClient(engine) {
      install(ContentNegotiation) { json(kitJson) }
      defaultRequest { url(baseUrl.trimEnd('/', ' ') + "/") }
    }

  /**
   * Any non-2xx response throws ApiException instead of returning.
   */
  suspend fun linkParentByLogin(parentLogin: String, childId: String) {
    val body = buildJsonObject {
      put("parentLogin", parentLogin)
      put("childId", childId)
    }
    send(HttpMethod.Post, "/api/admin/parents", body).let { response ->
      if (!response.status.isSuccess()) {
        // Prefer the server's error text; fall back to a generic message with the status code.
        val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
          ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        // The HTTP status travels with the exception so callers can tell failures apart.
        throw ApiException(message, response.status.value)
      }
      response.body<JsonObject>()
    }
  }

  suspend fun unlinkParent(parentId: String, childId: String) {
    // Both ids are URL-encoded so an "&" or "=" inside an id cannot split or add query parameters.
    val query = "parentId=${parentId.encodeURLParameter()}&childId=${childId.encodeURLParameter()}"
    delete("/api/admin/parents?$query")
  }

  suspend fun children(): List<ChildOverview> {
    val response = send(HttpMethod.Get, "/api/children")
    if (!response.status.isSuccess()) {
      val message = runCatching { response.body<ErrorResponse>().error }.getOrNull()
        ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
      throw ApiException(message, response.status.value)
    }
    // A 2xx body that does not parse as a children list throws rather than returning empty.
    return response.body<List<ChildOverview>>()
  }
}
