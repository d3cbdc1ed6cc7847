package cl.ixlarix.app

import android.webkit.WebView
import androidx.startup.InitializationProvider
import java.security.Security
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreStandIn

/**
 * The start example: plays Android's part under Robolectric and no more. It installs the keystore
 * stand-in (stubs/), creates the startup provider that the manifest declares, launches
 * SplashActivity, lets the splash run out, follows the intent it starts into WebPanelActivity and
 * prints what the panel loaded.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        Security.addProvider(AndroidKeyStoreStandIn())
        Robolectric.setupContentProvider(InitializationProvider::class.java, "cl.ixlarix.app.androidx-startup")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        val panel = Robolectric.buildActivity(WebPanelActivity::class.java, next).setup().get()
        val webView = shadowOf(panel.findViewById<WebView>(R.id.webView))
        println("WebPanelActivity loaded: ${webView.lastLoadedUrl}")
        println("Headers: ${webView.lastAdditionalHttpHeaders}")
    }
}
