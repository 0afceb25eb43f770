package app.startup

import android.content.Context
import app.core.AppContextProvider
import app.network.ApiClient

/** What the activity sets up before its first screen: the context holder and the API client. */
object AppInitializer {
    fun initialize(context: Context) {
        AppContextProvider.context = context.applicationContext
        ApiClient.init(context)
    }
}
