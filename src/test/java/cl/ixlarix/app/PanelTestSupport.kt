/*
 * Shared helpers that drive WebPanelActivity under Robolectric: launchPanel builds and starts it,
 * and openPage and callBridge act for page loads and for the page's script. request builds a
 * main-frame GET with a user gesture for shouldOverrideUrlLoading, and clickLatestDialog answers
 * the newest AppCompat alert. The helpers that trigger work idle the main looper afterwards, so
 * callers can assert its results at once.
 */
package cl.ixlarix.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Plays the page's and Android's part around WebPanelActivity: intents, page loads, bridge calls.
const val LOGIN_URL = "https://vendor-app.example/clientesCRM?mobile_app=1"
const val DASHBOARD_URL = "https://vendor-app.example/clientesCRM/dashboard.php"

fun launchPanel(intent: Intent = Intent()): WebPanelActivity {
    val app = RuntimeEnvironment.getApplication()
    // Initialises the test WorkManager before the activity is built, so any work it enqueues while
    // starting has one to use.
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    intent.setClass(app, WebPanelActivity::class.java)
    return Robolectric.buildActivity(WebPanelActivity::class.java, intent).setup().get()
}

val WebPanelActivity.web: WebView get() = findViewById(R.id.webView)

/** The WebView navigates to [url] and the page finishes loading. */
fun WebPanelActivity.openPage(url: String) {
    web.loadUrl(url)
    // Robolectric's WebView fires no page callbacks by itself, so onPageFinished is called by
    // hand.
    web.webViewClient.onPageFinished(web, url)
}

/** The page's script calls the IxlaRixAndroid bridge, as WebView does, by reflection. */
fun WebPanelActivity.callBridge(method: String, vararg args: String?) {
    val bridge = shadowOf(web).getJavascriptInterface("IxlaRixAndroid")
    // Takes the first public method with that name, so overloads are not told apart, and the
    // arguments must match its parameter count.
    bridge.javaClass.methods.first { it.name == method }.apply { isAccessible = true }.invoke(bridge, *args)
    shadowOf(Looper.getMainLooper()).idle()
}

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

fun clickLatestDialog(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
