package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(
    private val client: HttpClient,
) {
    /** Obrázkové přihlášení dítěte (nacvaknuté obrázky). Vrací token. */
    @Throws(ApiException::class)
    suspend fun loginWithPictures(code: String, childId: String, pictures: List<String>): String {
        val response = send(
            HttpMethod.Post, "/api/mobile/login-picture",
            buildJsonObject {
                put("code", code)
                put("childId", childId)
                // Pictures are sent in list order.
                put("pictures", JsonArray(pictures.map { JsonPrimitive(it) }))
            },
        )
        if (!response.status.isSuccess())
            // If the error body is missing or not an ErrorResponse, runCatching swallows the parse
            // failure and the message falls back to the translated text with the status code, e.g.
            // 404.
            throw ApiException(
                response.runCatching { body<ErrorResponse>().error }.getOrNull()
                    ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        return response.body<TokenResponse>().token
    }

    /** Nastaví (pictures) nebo smaže (null) obrázkové přihlášení dítěte. */
    suspend fun setPicturePassword(childId: String, pictures: List<String>?) {
        val response = send(
            HttpMethod.Post, "/api/users/$childId/picture-password",
            buildJsonObject {
                // An explicit JsonNull keeps the "pictures" key in the body, so null requests
                // deletion; an empty list is sent as [] instead.
                put("pictures", if (pictures == null) JsonNull else JsonArray(pictures.map { JsonPrimitive(it) }))
            },
        )
        if (!response.status.isSuccess())
            throw ApiException(
                response.runCatching { body<ErrorResponse>().error }.getOrNull()
                    ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value),
                response.status.value,
            )
        // The result is discarded, but reading still throws when a successful reply is not a JSON
        // object.
        response.body<JsonObject>()
    }
}
