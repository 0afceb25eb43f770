/*
 * Configures the app at startup. It registers itself as the app context, initializes Firebase, and
 * builds the single AppConfig with the main activity, API URLs, environment, per-part themes and
 * splash screens. Then it calls initialize(). VindicatEnvironment reports which parts exist and
 * reads the build version from the package manager.
 */
package nl.fentevex.vindicat

import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.core.content.pm.PackageInfoCompat
import app.core.ApiConfig
import app.core.AppConfig
import app.core.AppContextProvider
import app.core.AppEnvironment
import app.core.Theme
import app.main.MainApplication
import app.push.SplashScreen
import com.google.firebase.FirebaseApp
import nl.fentevex.base.FentevexMainActivity
import ui.theme.ThemeColors

/** The association's app: the parts it has, where its API is, and its look per part. */
class VindicatApplication : MainApplication() {
    override fun onCreate() {
        super.onCreate()
        // Must come before any call to VindicatEnvironment.getBuildVersion, which reads this
        // context.
        AppContextProvider.context = this
        FirebaseApp.initializeApp(this)
        // When the "api.root" system property is set, it overrides the api_root string resource.
        AppConfig.instance = AppConfig(
            mainActivityClass = FentevexMainActivity::class.java,
            urls = VindicatApiConfig(System.getProperty("api.root") ?: getString(R.string.api_root)),
            env = VindicatEnvironment,
            membersTheme = Theme(),
            alumnusTheme = Theme(ThemeColors(primary = Color(0xFF2E3A87))),
            lustrumTheme = Theme(ThemeColors(primary = Color(0xFF8A2D5C))),
            lustrumSplashScreen = { app.splash.SplashScreen() },
            belraRexTheme = Theme(ThemeColors(primary = Color(0xFFC2571A))),
            belraRexSplashScreen = { SplashScreen() },
            isActionButtonEnabled = true,
        )
        // Runs last, after AppConfig.instance has been assigned.
        initialize()
    }
}

/** The API at [rootUrl] (a setting; here the stub backend on this machine), without a certificate pin. */
class VindicatApiConfig(rootUrl: String) : ApiConfig(Uri.parse(rootUrl).authority!!, rootUrl, certificatePin = null)

object VindicatEnvironment : AppEnvironment {
    override fun getScheme() = "vindicat"

    override fun hasMember() = true

    override fun hasAlumnus() = true

    override fun hasBelraRex() = true

    /**
     * The long version code is cut to an Int with toInt(), so a value above Int.MAX_VALUE would
     * wrap.
     */
    override fun getBuildVersion(): Int = AppContextProvider.context.let {
        PackageInfoCompat.getLongVersionCode(it.packageManager.getPackageInfo(it.packageName, 0)).toInt()
    }
}
