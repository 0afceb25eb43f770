/*
 * Fetches the status from the priviria/status path and keeps the last successfully parsed result
 * in memory. canAddVacancy reads that cache, so it is null until fetchStatus succeeds once.
 */
package priviria

import okhttp3.Request as RequestBuilder
import app.json.awaitParsedJson
import nl.fentevex.base.networking.requests.ApiResponse
import nl.fentevex.base.networking.requests.RequestBase

object PriviRiaRepository {
    val canAddVacancy: Boolean?
        get() = cachedStatus?.canAddVacancy

    private var cachedStatus: PriviRiaStatus? = null

    private var client = RequestBase()

    private fun buildStatusRequest(): RequestBuilder {
        return RequestBase.buildRequest(
            path = "priviria/status",
        )
    }

    suspend fun fetchStatus(): ApiResponse<PriviRiaStatus> {
        val response = client
            .fetch(
                createOrder = { buildStatusRequest() },
                onResponse = { call ->
                    call.awaitParsedJson(PriviRiaStatus)
                }
            )
        // Only a successful result replaces the cache; a failed response keeps the earlier value.
        response.getOrNull()?.let {
            cachedStatus = it
        }
        return response
    }
}
