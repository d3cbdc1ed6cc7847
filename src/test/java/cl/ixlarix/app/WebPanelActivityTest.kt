/*
 * Robolectric tests of WebPanelActivity's WebView handling: the first load with mobile headers,
 * user agent and app cookies, link routing between the WebView and other apps, the file chooser,
 * back and logout, the session footer and the notification permission request. Each test launches
 * the activity through launchPanel, then reads the WebView's shadow (last URL, headers, clear
 * calls) and the cookie store. CookieManager is a single shared instance, so cookies set earlier
 * in a test stay visible to later launches in that test.
 */
package cl.ixlarix.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebPanelActivityTest {
    private val cookies get() = CookieManager.getInstance()

    private fun footer(activity: WebPanelActivity) = activity.findViewById<View>(R.id.sessionFooterBar).visibility

    /** The panel's own cookies, as markMobileAppSession sets them for the superadmin target. */
    private fun assertAppCookies(activity: WebPanelActivity, sent: String) {
        // Fetching the id here expects the value already stored for the device, so the expected
        // cookie can be rebuilt.
        val deviceId = SecurityPrefs.getOrCreateDeviceId(activity)
        listOf("sp_mobile_app=1", "sp_device_id=$deviceId", "sp_access_target=superadmin").forEach {
            assertTrue(sent, sent.contains(it))
        }
    }

    @Test
    fun opensThePanelWithMobileHeadersAndCookies() {
        // Without extra_url the login URL opens; the target extra sets the recorded last target
        // and the target cookie.
        val plain = launchPanel(Intent().putExtra("extra_access_target", "superadmin"))
        assertEquals(LOGIN_URL, shadowOf(plain.web).lastLoadedUrl)
        assertEquals(
            mapOf("X-SP-Client" to "android-app", "X-Requested-With" to "XMLHttpRequest"),
            shadowOf(plain.web).lastAdditionalHttpHeaders,
        )
        // The app's marker is appended to the WebView's default user agent.
        assertTrue(plain.web.settings.userAgentString.endsWith(" IxlaRixAndroid/1.0"))
        // Cookies are read under the clients path to show they apply there.
        assertAppCookies(plain, cookies.getCookie("https://vendor-app.example/clientesCRM/"))
        assertEquals(AccessTarget.SUPERADMIN, SecurityPrefs.getLastAccessTarget(plain))

        cookies.setCookie("https://vendor-app.example", "PHPSESSID=s1; Path=/")
        cookies.setCookie("https://vendor-app.example", "trusted_device_tenant=t1; Path=/; Expires=Fri, 01 Jan 2100 00:00:00 GMT")
        // Skipping the trusted session drops the session cookie, keeps the trusted-device cookie
        // and adds a skip header to the load.
        val skip = launchPanel(
            Intent().putExtra("extra_url", "$LOGIN_URL&skip_trusted_session=1")
                .putExtra("extra_access_target", "clientes")
                .putExtra("extra_skip_trusted_session", true),
        )
        assertEquals("$LOGIN_URL&skip_trusted_session=1", shadowOf(skip.web).lastLoadedUrl)
        assertEquals("1", shadowOf(skip.web).lastAdditionalHttpHeaders["X-SP-Skip-Trusted-Session"])
        val left = cookies.getCookie("https://vendor-app.example/")
        assertTrue(left, left.contains("trusted_device_tenant=t1"))
        assertFalse(left, left.contains("PHPSESSID"))
        assertEquals(AccessTarget.CLIENTES, SecurityPrefs.getLastAccessTarget(skip))

        // With only the skip flag, the parameter is appended to the default login URL with "&",
        // because that URL already has a query.
        val added = launchPanel(Intent().putExtra("extra_skip_trusted_session", true))
        assertEquals("$LOGIN_URL&skip_trusted_session=1", shadowOf(added.web).lastLoadedUrl)
    }

    @Test
    fun linksToOtherAppsLeaveAndThePanelsOwnStay() {
        val activity = launchPanel()
        // Clears intents started during launch, so the next one read comes from the link.
        shadowOf(activity).clearNextStartedActivities()
        val client = activity.web.webViewClient
        // true means the WebView does not load the link; the activity hands it to another app with
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("mailto:soporte@ixlarix.cl")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("mailto:soporte@ixlarix.cl"), opened.data)

        // The login page redirects to the dashboard, which stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(DASHBOARD_URL)))
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.openPage(DASHBOARD_URL)
        // On the dashboard the session footer becomes visible.
        assertEquals(View.VISIBLE, footer(activity))
    }

    @Test
    fun externalSchemesAndHosts() {
        val activity = launchPanel()
        // Other schemes and other hosts leave, including a host that only ends with the panel's
        // host name as text. The www subdomain, plain http on the panel's host and about:blank
        // stay in the WebView.
        val cases = mapOf(
            "tel:+56900000000" to true,
            "sms:+56900000000" to true,
            "whatsapp://send?text=hola" to true,
            "intent://scan/#Intent;scheme=zxing;end" to true,
            "https://other.example/page" to true,
            "https://evilvendor-app.example/clientesCRM" to true,
            "https://www.vendor-app.example/clientesCRM/clientes/" to false,
            "http://vendor-app.example/clientesCRM" to false,
            "about:blank" to false,
        )
        cases.forEach { (url, external) ->
            assertEquals(url, external, activity.web.webViewClient.shouldOverrideUrlLoading(activity.web, request(url)))
        }
    }

    @Test
    fun fileChooserHandsOnePickSeveralPicksOrACancelToThePage() {
        val activity = launchPanel()
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        // Several picks arrive as ClipData and a single pick as the intent's data. A cancel yields
        // an empty array, not null.
        val several = Intent().apply {
            clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        }
        val answers = listOf(
            Triple(Activity.RESULT_OK, Intent().setData(one), arrayOf(one)),
            Triple(Activity.RESULT_OK, several, arrayOf(one, two)),
            Triple(Activity.RESULT_CANCELED, null, emptyArray()),
        )
        answers.forEach { (code, data, expected) ->
            var received: Array<Uri>? = null
            // Returning true claims the chooser; the callback then receives the result of the
            // picker activity.
            assertTrue(activity.web.webChromeClient!!.onShowFileChooser(activity.web, { received = it }, null))
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, code, data)
            assertArrayEquals(expected, received)
        }
    }

    @Test
    fun backLogsOutOnTheDashboardElseGoesBackOrCloses() {
        val activity = launchPanel()
        activity.openPage(DASHBOARD_URL)
        // On the dashboard, back logs out: the login URL reloads and a toast confirms it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(AccessTarget.CLIENTES.url, shadowOf(activity.web).lastLoadedUrl)
        assertEquals(activity.getString(R.string.logout_done), ShadowToast.getTextOfLatestToast())

        activity.openPage("https://vendor-app.example/clientesCRM/clientes/lista.php")
        // On another page with history, back steps the WebView back and keeps the activity open.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.web).setCanGoBack(false)
        // With no history left, back closes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutAsksThenClearsEverythingAndReloadsTheLogin() {
        val activity = launchPanel(Intent().putExtra("extra_access_target", "superadmin"))
        activity.openPage("https://vendor-app.example/superadmin/index.php")
        // Set after the page load, so the logout itself has to remove it.
        cookies.setCookie("https://vendor-app.example", "PHPSESSID=s1; Path=/")
        activity.findViewById<View>(R.id.btnLogoutBottom).performClick()
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE)

        // orEmpty, because getCookie returns null when no cookie is left for the URL.
        val left = cookies.getCookie("https://vendor-app.example/").orEmpty()
        assertFalse(left, left.contains("PHPSESSID"))
        // The panel's own cookies are set again after the session is cleared.
        assertAppCookies(activity, left)
        val web = shadowOf(activity.web)
        // Cache and history are both cleared, the superadmin login reloads and the footer hides.
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled())
        assertEquals(AccessTarget.SUPERADMIN.url, web.lastLoadedUrl)
        assertEquals(View.GONE, footer(activity))
    }

    @Test
    fun sessionFooterShowsOnAuthenticatedPagesWithDisableOnlyWhileBiometricsAreOn() {
        val activity = launchPanel()
        val disable = activity.findViewById<View>(R.id.btnDisableBiometricBottom)
        activity.openPage(LOGIN_URL)
        assertEquals(View.GONE, footer(activity))
        activity.openPage(DASHBOARD_URL)
        assertEquals(View.VISIBLE, footer(activity))
        assertEquals(View.GONE, disable.visibility)

        SecurityPrefs.setBiometricEnabled(activity, AccessTarget.CLIENTES, true)
        // The disable button is set on each page finish, so the next authenticated load shows it
        // once the flag is on.
        activity.openPage("https://vendor-app.example/clientesCRM/clientes/lista.php")
        assertEquals(View.VISIBLE, disable.visibility)
    }

    @Test
    fun loginAndAuthenticatedPages() {
        val activity = launchPanel()
        // The host root, the clients root, a login page under auth and the reports index count as
        // unauthenticated. /admin/ and a bare index.php with a query count as authenticated. Any
        // other host never shows the footer.
        val cases = mapOf(
            "https://vendor-app.example" to View.GONE,
            "https://vendor-app.example/admin/" to View.VISIBLE,
            "https://vendor-app.example/clientesCRM/" to View.GONE,
            "https://vendor-app.example/index.php?next=/dashboard" to View.VISIBLE,
            "https://vendor-app.example/auth/login.php?next=/dashboard" to View.GONE,
            "https://vendor-app.example/reportes/index.php" to View.GONE,
            "https://other.example/dashboard" to View.GONE,
        )
        cases.forEach { (url, visibility) ->
            activity.openPage(url)
            assertEquals(url, visibility, footer(activity))
        }
    }

    @Test
    fun asksForTheNotificationPermissionOnlyWhenNotGranted() {
        val asked = launchPanel()
        // Robolectric grants no runtime permissions by default, so the first launch requests this
        // one.
        assertTrue(
            shadowOf(asked).lastRequestedPermission.requestedPermissions
                .contains(Manifest.permission.POST_NOTIFICATIONS),
        )

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, a fresh launch makes no request.
        assertNull(shadowOf(launchPanel()).lastRequestedPermission)
    }
}
