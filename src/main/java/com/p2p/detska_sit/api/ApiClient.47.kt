package com.p2p.detska_sit.api

import com.p2p.detska_sit.i18n.tr
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess

/**
 * Every call throws ApiException carrying the HTTP status on any non-2xx response.
 */
internal class ApiClient(private val client: HttpClient) {
  /** Vyhledá školy v adresáři podle dotazu, kraje a druhu, po stránkách. */
  suspend fun directory(query: String, region: String?, kind: String?, onlyInSystem: Boolean, page: Int): DirectoryResult {
    val response = send(HttpMethod.Get, buildString {
      append("/api/schools/directory?q=").append(query.encodeURLParameter())
      // Null region or kind is sent as an empty value, so each query key is always present.
      append("&region=").append(region.orEmpty().encodeURLParameter())
      append("&kind=").append(kind.orEmpty().encodeURLParameter())
      // False is sent as an empty value, not "0".
      append("&onlyInSystem=").append(if (onlyInSystem) "1" else "")
      append("&page=").append(page)
    })
    if (response.status.isSuccess()) return response.body<DirectoryResult>()
    // Chybová zpráva ze serveru, jinak obecná zpráva s kódem stavu.
    val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
    throw ApiException(error ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
  }

  /** Načte profil školy podle jejího id. */
  suspend fun schoolProfile(id: String): SchoolProfile {
    val response = send(HttpMethod.Get, "/api/schools/$id/profile")
    if (response.status.isSuccess()) return response.body<SchoolProfile>()
    // A body that isn't an ErrorResponse yields null, so the generic message is used.
    val error = runCatching { response.body<ErrorResponse>().error }.getOrNull()
    throw ApiException(error ?: tr("N\u011bco se nepovedlo (chyba {1}).", response.status.value), response.status.value)
  }

}
