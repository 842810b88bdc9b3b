package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ApiClient(private val client: HttpClient) {

    /** Odešle reakci emoji na příspěvek nebo komentář.
     *  Vrátí aktuální [ReactionSummary] položky (nebo chybu se zprávou pro UI). */
    suspend fun react(targetType: String, targetId: String, emoji: String): List<ReactionSummary> {
        val response = send(
            HttpMethod.Post, "/api/reactions",
            buildJsonObject { put("targetType", targetType); put("targetId", targetId); put("emoji", emoji) }
        )
        // Any 2xx status counts as success.
        if (response.status.isSuccess()) return response.body<ReactionsResult>().reactions
        // An unreadable or non-ErrorResponse error body is swallowed here, and the translated
        // generic message with the HTTP status is used instead, so callers get an ApiException,
        // not a parsing error.
        val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(msg, response.status.value)
    }

    /** Přidá komentář k příspěvku a vrátí ho. */
    suspend fun addComment(postId: String, content: String): WallComment {
        val response = send(
            HttpMethod.Post, "/api/posts/$postId/comments",
            buildJsonObject { put("content", content) }
        )
        if (response.status.isSuccess()) return response.body<CommentAdded>().comment
        // Same fallback as in react: an unparseable error body gives the generic message with the
        // status code.
        val msg = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            ?: tr("Něco se nepovedlo (chyba {1}).", response.status.value)
        throw ApiException(msg, response.status.value)
    }

    /** Smaže komentář. */
    suspend fun deleteComment(id: String) {
        delete("/api/comments/$id")
    }

}
