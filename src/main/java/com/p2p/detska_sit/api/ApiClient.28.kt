package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(
    private val client: HttpClient,
) {
    /** Nastaví pásma celé kategorie (type=category). */
    suspend fun setCategoryBands(id: String, bands: List<String>) {
        // Each band goes out as a JSON string in list order; an empty list sends an empty array.
        val body = buildJsonObject {
            put("type", "category")
            put("id", id)
            put("bands", JsonArray(bands.map { JsonPrimitive(it) }))
        }
        val res = send(HttpMethod.Patch, "/api/allowed-sites", body)
        if (res.status.isSuccess()) {
            // The decoded object is dropped; decoding only makes a success reply that isn't a JSON
            // object throw.
            res.body<JsonObject>()
            return
        }
        // If the error body is absent or not an ErrorResponse, the message falls back to the
        // status code, e.g. 404 gives "chyba 404".
        val msg = runCatching { res.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value)
        throw ApiException(msg, res.status.value)
    }

    /** Přidá „službičku" (jednu doménu) do kategorie. */
    suspend fun addSite(categoryId: String, domain: String, name: String) {
        val body = buildJsonObject {
            put("type", "site")
            put("categoryId", categoryId)
            put("domain", domain)
            put("name", name)
        }
        val res = send(HttpMethod.Post, "/api/allowed-sites", body)
        if (res.status.isSuccess()) {
            res.body<JsonObject>()
            return
        }
        val msg = runCatching { res.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", res.status.value)
        throw ApiException(msg, res.status.value)
    }

    /** Smaže položku daného typu podle id. */
    suspend fun deleteSite(type: String, id: String) {
        // id is URL-encoded so characters like & or = stay inside its parameter.
        delete("/api/allowed-sites?type=$type&id=${id.encodeURLParameter()}")
    }
}
