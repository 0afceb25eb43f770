/*
 * Fetches the banners endpoint and sorts the returned items into five numbered slots. Construction
 * adds the app-user and auth headers and an unauthorized-response interceptor, then starts the
 * request at once, so the callbacks must be ready when the object is created. Responses and
 * exceptions end in onSuccess or onFailure, each called on the main dispatcher.
 */
package nl.fentevex.base.networking.requests

import app.ixvario.model.Banner
import app.compose.extensions.awaitJsonObject
import app.core.AppConfig
import app.network.HeaderInterceptors
import app.network.UnauthorizedInterceptor
import app.util.getJsonArrayOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException

class BannerRequest(
    private val onSuccess: (BannerSet) -> Unit,
    private val onFailure: () -> Unit
) : NetworkRequest() {

    /**
     * The transformers must be added before execute, which is why it is the last step of init.
     */
    init {
        requestTransformers.add(HeaderInterceptors.appUserHeaderInterceptor(context))
        requestTransformers.add(HeaderInterceptors.authInterceptor(context))

        responseTransformers.add(UnauthorizedInterceptor.interceptor(context))

        execute()
    }

    override fun buildRequest(): Request = Request.Builder()
            .url(AppConfig.instance.urls.apiUrlWithPath("banners"))
            .get()
            .build()

    override suspend fun handleException(e: Exception) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    /**
     * A missing or non-array items field fails the whole response through handleErrorResponse,
     * while a single bad banner is only logged and skipped. For example, three items with one
     * malformed entry yield a set with two banners.
     */
    override suspend fun handleResponse(apiCall: Response) {
        try {
            apiCall.body!!.awaitJsonObject()
                .getJsonArrayOrThrow("items")
                .let { itemArray ->
                    val result = BannerSet()
                    for (i in 0 until itemArray.length()) {
                        itemArray.optJSONObject(i)?.let {
                            try {
                                result.putBanner(Banner(it))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    withContext(Dispatchers.Main) {
                        onSuccess(result)
                    }
                }
        } catch (e: JSONException) {
            e.printStackTrace()
            handleErrorResponse(apiCall)
        }
    }

    override suspend fun handleErrorResponse(apiCall: Response) {
        withContext(Dispatchers.Main) {
            onFailure()
        }
    }

    /**
     * Holds at most one banner for each sortOrder from 1 to 5; a later banner with the same order
     * replaces the earlier one, and any other order is dropped. For example, orders 1, 1 and 7
     * leave only the second order-1 banner, in slot 1.
     */
    class BannerSet {
        private var banner1: Banner? = null
        private var banner2: Banner? = null
        private var banner3: Banner? = null
        private var banner4: Banner? = null
        private var banner5: Banner? = null

        fun putBanner(banner: Banner) {
            when (banner.sortOrder) {
                1 -> banner1 = banner
                2 -> banner2 = banner
                3 -> banner3 = banner
                4 -> banner4 = banner
                5 -> banner5 = banner
                else -> Unit
            }
        }

        fun getBanner1(): Banner? = banner1
        fun getBanner2(): Banner? = banner2
        fun getBanner3(): Banner? = banner3
        fun getBanner4(): Banner? = banner4
        fun getBanner5(): Banner? = banner5
    }
}
