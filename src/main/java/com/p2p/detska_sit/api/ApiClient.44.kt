package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable

// ─────────────────────────  CMS (redaktor stránek) ──────────────

/** Jedna stránka vybraného vlastníka: zda má vlastní úpravu, zda je rozpracovaná a její verze. */
@Serializable
data class CmsPageRow(
    val pageIndex: Int,
    val hasOverride: Boolean = false,
    val isDraft: Boolean = false,
    val version: Int = 0,
)

/** Vlastník stránek pro výběr v editoru. */
@Serializable
data class CmsOwner(val id: String, val name: String)

/**
 * The defaults let a response without some fields decode as no owner choice, no default owner and
 * an empty list.
 */
@Serializable
data class CmsOwners(
    val canPickOwner: Boolean = false,
    val defaultOwnerId: String? = null,
    val owners: List<CmsOwner> = emptyList(),
)

/**
 * Klient k serverovému API. Neúspěšné odpovědi převádí na [ApiException] se zprávou ze serveru,
 * případně s obecnou zprávou a kódem stavu.
 */
class ApiClient(private val client: HttpClient) {

    /**
     * Neplatný stav vlastníka stránek (např. `NEJSTE_VEDOUCI`).
     */
    class CmsStateException(val state: String, message: String?) : Exception(message)

    /** Vlastníci stránek, kteří jsou pro účet přístupní. */
    suspend fun cmsOwners(): CmsOwners {
        val response = send(HttpMethod.Get, "/api/cms/owners")
        /**
         * `body()` deserializes into the declared return type.
         */
        if (response.status.isSuccess()) return response.body()
        // Tělo chyby nemusí jít přečíst; pak zůstane obecná zpráva.
        throw ApiException(
            runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value,
        )
    }

    /** Přehled stránek pro vybraného vlastníka. */
    suspend fun cmsPages(scope: String, ownerId: String?): List<CmsPageRow> {
        // A null ownerId is sent as an empty `ownerId=` parameter. The id is URL-encoded so
        // characters like `&` or `=` stay inside the value; `a&b` becomes `a%26b`.
        val path = "/api/cms/pages?scope=$scope&ownerId=${(ownerId ?: "").encodeURLParameter()}"
        val response = send(HttpMethod.Get, path)
        if (response.status.isSuccess()) return response.body()
        // The HTTP status code travels with the exception as well as the message, so callers can
        // branch on it.
        throw ApiException(
            runCatching { response.body<ErrorResponse>().error }.getOrNull()
                ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value),
            response.status.value,
        )
    }

    /** Přehled synchronizace za posledních [days] dní. */
    suspend fun syncAdminStatus(days: Int): SyncAdminStatus {
        // `days` goes into the query as it is.
        val response = send(HttpMethod.Get, "/api/sync/admin-status?days=$days")
        if (response.status.isSuccess()) return response.body()
        throw ApiException(
            response.body<ErrorResponse>().error ?: tr("Nepovedlo se načíst přehled synchronizace.", response.status.value),
            response.status.value,
        )
    }
}
