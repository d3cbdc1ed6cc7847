package cl.ixlarix.app

import android.content.Context
import android.content.DialogInterface
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import androidx.biometric.BiometricPrompt
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class BiometricLoginTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The entry that capture and save are expected to produce. The first test sends a draft padded
     * with spaces and still expects equality with this, so username and code come back trimmed.
     */
    private val saved = SavedLoginCredentials("ana", "s3creta", "1234")

    @Before
    fun installKeystoreStandIn() {
        // Registers the provider only when none exists under that name, so several tests in one
        // JVM never add it twice; the vault's key calls go through it.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
    }

    /**
     * Marks the biometric sensor as able to authenticate, which the offer dialog and the prompt
     * tests rely on.
     */
    private fun sensorAvailable() = Shadow.extract<ShadowBiometricManager>(
        context.getSystemService(BiometricManager::class.java),
    ).setCanAuthenticate(true)

    /**
     * Runs queued main-looper work, such as the callback posted once the prompt resolves.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun WebPanelActivity.lastScript() = shadowOf(web).lastEvaluatedJavascript

    @Test
    fun submittedLoginIsSavedEncryptedOnceAnAuthenticatedPageLoads() {
        val activity = launchPanel()
        activity.openPage(LOGIN_URL)
        // On the login page the activity injects a script that reports the form's three fields
        // back through the bridge.
        assertTrue(activity.lastScript().contains("IxlaRixAndroid.captureLoginDraft(username, password, code)"))
        // Only a draft is taken at this point, so the vault stays empty until an authenticated
        // page loads.
        activity.callBridge("captureLoginDraft", " ana ", "s3creta", " 1234 ")
        assertNull(CredentialVault.load(activity, AccessTarget.CLIENTES))

        // The dashboard load commits the draft, encrypted, under the CLIENTES target only.
        activity.openPage(DASHBOARD_URL)
        assertEquals(saved, CredentialVault.load(activity, AccessTarget.CLIENTES))
        assertNull(CredentialVault.load(activity, AccessTarget.SUPERADMIN))
        // The stored preference text must not contain the plain password.
        val stored = context.getSharedPreferences("sp_security", Context.MODE_PRIVATE).getString("saved_login_clientes", "")
        assertFalse(stored!!.contains("s3creta"))
    }

    @Test
    fun acceptingTheOfferTurnsBiometricsOn() {
        sensorAvailable()
        val activity = launchPanel()
        activity.openPage(DASHBOARD_URL)
        // With the sensor available, the dashboard load shows an offer dialog, and its positive
        // button accepts it.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE)

        assertTrue(SecurityPrefs.isBiometricEnabled(activity, AccessTarget.CLIENTES))
        assertFalse(SecurityPrefs.isBiometricEnabled(activity, AccessTarget.SUPERADMIN))
        // Accepting also reveals the footer's disable button and turns the flag on for this target
        // only.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnDisableBiometricBottom).visibility)
        assertEquals(activity.getString(R.string.biometric_enabled_subpanel), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapOnTheLoginFieldPromptsAndSuccessSubmitsTheSavedLogin() {
        sensorAvailable()
        SecurityPrefs.setBiometricEnabled(context, AccessTarget.CLIENTES, true)
        CredentialVault.save(context, AccessTarget.CLIENTES, saved.username, saved.password, saved.code)
        val activity = launchPanel()
        activity.openPage(LOGIN_URL)
        // The injected login script carries the enabled flag, so the page can ask for a prompt
        // when a field is tapped.
        assertTrue(activity.lastScript().contains("var biometricEnabled = true;"))

        // The page asks for a prompt for the tapped field. On success the username and password
        // are filled from the vault and the form is submitted.
        activity.callBridge("requestBiometricLogin", "username")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        val script = activity.lastScript()
        assertTrue(script.contains("username.value = \"ana\";") && script.contains("password.value = \"s3creta\";"))
        assertTrue(script.contains("form.requestSubmit();"))
    }

    @Test
    fun promptOutcomesWithoutASavedLoginOrWithThePasswordButtonOrAnError() {
        sensorAvailable()
        SecurityPrefs.setBiometricEnabled(context, AccessTarget.CLIENTES, true)
        val activity = launchPanel()
        // Reloads the login page before each tap, so each case starts from a freshly injected
        // script.
        fun tapThen(field: String, answer: () -> Unit) {
            activity.openPage(LOGIN_URL)
            activity.callBridge("requestBiometricLogin", field)
            answer()
            idle()
        }

        // Success without a saved login shows the missing-login toast and hands focus back to the
        // tapped field, which shows up as the key variable in the script.
        tapThen("codigo") { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
        assertEquals(activity.getString(R.string.biometric_missing_saved_login), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.lastScript().contains("var key = \"codigo\";"))

        // The negative button, used for typing the password, also returns focus to the tapped
        // field.
        tapThen("username") { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "") }
        assertTrue(activity.lastScript().contains("var key = \"username\";"))

        // Other errors such as lockout show the generic error toast and return focus to no field.
        tapThen("codigo") { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "") }
        assertEquals(activity.getString(R.string.biometric_error), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.lastScript().contains("var key = "))
    }

    @Test
    fun disablingClearsTheFlagTheSavedLoginAndTrustedDeviceCookies() {
        SecurityPrefs.setBiometricEnabled(context, AccessTarget.CLIENTES, true)
        CredentialVault.save(context, AccessTarget.CLIENTES, "ana", "s3creta")
        // Sets a trusted-device cookie with a far-future expiry, so only an explicit removal can
        // clear it.
        CookieManager.getInstance().setCookie(
            "https://vendor-app.example",
            "trusted_device_tenant=t1; Path=/; Expires=Fri, 01 Jan 2100 00:00:00 GMT",
        )
        val activity = launchPanel()
        activity.openPage(DASHBOARD_URL)
        activity.findViewById<View>(R.id.btnDisableBiometricBottom).performClick()
        // Confirming the dialog clears the flag, the vault entry and that cookie, then hides the
        // disable button.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE)

        assertFalse(SecurityPrefs.isBiometricEnabled(activity, AccessTarget.CLIENTES))
        assertNull(CredentialVault.load(activity, AccessTarget.CLIENTES))
        assertFalse(CookieManager.getInstance().getCookie("https://vendor-app.example/").contains("trusted_device_tenant=t1"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnDisableBiometricBottom).visibility)
        assertEquals(activity.getString(R.string.biometric_disabled_subpanel), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blankLoginsAreNotSavedAndTheEarlierEntryStays() {
        CredentialVault.save(context, AccessTarget.CLIENTES, "ana", "s3creta", "1234")
        // A whitespace-only username or an empty password is refused, and the earlier three-field
        // entry stays in place.
        CredentialVault.save(context, AccessTarget.CLIENTES, "   ", "otra")
        CredentialVault.save(context, AccessTarget.CLIENTES, "bob", "")
        assertEquals(saved, CredentialVault.load(context, AccessTarget.CLIENTES))
    }

    @Test
    fun anEntryThatNoLongerDecryptsIsCleared() {
        CredentialVault.save(context, AccessTarget.CLIENTES, "ana", "s3creta")
        val prefs = context.getSharedPreferences("sp_security", Context.MODE_PRIVATE)
        // The stored value has the form "iv:data". Reversing the data part keeps that form but
        // makes decryption fail.
        val (iv, data) = prefs.getString("saved_login_clientes", "")!!.split(':')
        prefs.edit().putString("saved_login_clientes", "$iv:${data.reversed()}").commit()

        // A load that cannot decrypt returns null and also removes the preference key.
        assertNull(CredentialVault.load(context, AccessTarget.CLIENTES))
        assertFalse(prefs.contains("saved_login_clientes"))
    }
}
