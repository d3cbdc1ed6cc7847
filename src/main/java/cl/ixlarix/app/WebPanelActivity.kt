/*
 * Hosts the web panel inside a WebView and adds native session, cookie and biometric-login
 * behaviour around it. onCreate sets up the WebView settings, cookies, JavaScript bridge and
 * clients, then makes the first load. After each page loads, onPageFinished updates footer
 * visibility, injects a login hook script, saves a captured login draft and offers to turn on
 * biometrics. The injected script calls back through LoginBiometricBridge, which either records a
 * LoginDraft or starts a BiometricPrompt; a successful prompt loads saved credentials and injects
 * script that fills and submits the form. accessTarget is read once in onCreate and selects the
 * preferences, the vault entry, the messages and the logout URL.
 */
package cl.ixlarix.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import java.util.Locale
import org.json.JSONObject

class WebPanelActivity : AppCompatActivity() {

    private lateinit var panelRoot: View
    private lateinit var webView: WebView
    private lateinit var logoutButton: MaterialButton
    private lateinit var disableBiometricButton: MaterialButton
    private lateinit var sessionFooterBar: View
    /**
     * Pending WebView chooser callback, kept from onShowFileChooser until the picker returns. It
     * is answered once and then cleared: with the picked URIs, with null when a newer chooser
     * replaces it, or with null in onDestroy.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set as soon as the enable-biometric dialog is shown, so it appears at most once until
     * performLogout resets the flag.
     */
    private var askedBiometricOfferThisSession = false
    /**
     * One tap on a hooked field can fire touchstart, mousedown and focus, and each one calls the
     * bridge, so this flag keeps a second prompt from stacking. Both prompt callbacks clear it.
     */
    private var biometricPromptInProgress = false
    /**
     * Credentials captured from the login form on submit. They are written to CredentialVault only
     * when a later page load lands on an authenticated URL; otherwise a later capture overwrites
     * them.
     */
    private var pendingLoginDraft: LoginDraft? = null
    /**
     * Assigned first thing in onCreate, before any method that reads it can run.
     */
    private lateinit var accessTarget: AccessTarget

    /**
     * The result is ignored; the request only lets notifications be posted on Android 13 and
     * later.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val callback = filePathCallback ?: return@registerForActivityResult
        val data = result.data?.data
        val clipData = result.data?.clipData
        // A multi-select result arrives in clipData and a single pick in data, and clipData wins
        // when both are set. Three picked files give a three-element array; a cancelled picker
        // with no data gives an empty array.
        val uris = when {
            clipData != null && clipData.itemCount > 0 ->
                Array(clipData.itemCount) { idx -> clipData.getItemAt(idx).uri }
            data != null -> arrayOf(data)
            else -> emptyArray()
        }
        callback.onReceiveValue(uris)
        // Cleared so a later chooser can never be answered through this already used callback.
        filePathCallback = null
    }

    /**
     * Back on any URL that contains "/dashboard" logs out instead of going back. Otherwise it
     * walks the WebView history and finishes the activity once the history is empty.
     */
    private val backPressedHandler = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val currentUrl = webView.url.orEmpty()
            if (isDashboardUrl(currentUrl)) {
                performLogout()
                return
            }

            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }
    }

    /**
     * Order matters here: accessTarget must be set before refreshBiometricSessionButton and
     * markMobileAppSession read it, and the cookies, bridge and clients are attached before the
     * first loadUrl so the first page already has them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_panel)

        accessTarget = AccessTarget.fromKey(intent.getStringExtra(EXTRA_ACCESS_TARGET))
        SecurityPrefs.setLastAccessTarget(this, accessTarget)

        panelRoot = findViewById(R.id.panelRoot)
        webView = findViewById(R.id.webView)
        logoutButton = findViewById(R.id.btnLogoutBottom)
        disableBiometricButton = findViewById(R.id.btnDisableBiometricBottom)
        sessionFooterBar = findViewById(R.id.sessionFooterBar)

        // Creates the notification channel and schedules expiry notifications on every creation of
        // this activity, then asks for permission if it is missing.
        NotificationHelper.createChannel(this)
        ExpiryNotificationScheduler.schedule(this)
        requestNotificationPermissionIfNeeded()

        logoutButton.setOnClickListener { confirmLogout() }
        disableBiometricButton.setOnClickListener { confirmDisableBiometric() }
        refreshBiometricSessionButton()

        applySystemInsets()
        onBackPressedDispatcher.addCallback(this, backPressedHandler)

        // Third-party cookies are switched on for this WebView instance only.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // Plants the app cookies before the first request so the initial load carries them.
        markMobileAppSession()

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // file: URLs are blocked while content: URLs stay loadable; the file chooser hands back
        // content URIs.
        settings.allowFileAccess = false
        settings.allowContentAccess = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.setSupportZoom(false)
        settings.mediaPlaybackRequiresUserGesture = true

        // Appends the tag only when it is missing, so it never appears twice. A default agent
        // "Mozilla/5.0 … Mobile Safari" becomes "Mozilla/5.0 … Mobile Safari IxlaRixAndroid/1.0".
        val baseUa = settings.userAgentString.orEmpty()
        if (!baseUa.contains(MOBILE_USER_AGENT_TAG, ignoreCase = true)) {
            settings.userAgentString = "$baseUa $MOBILE_USER_AGENT_TAG".trim()
        }
        // Page script reaches LoginBiometricBridge as window.IxlaRixAndroid. Each bridge method
        // checks the current WebView URL with isPanelPageUrl before acting.
        webView.addJavascriptInterface(LoginBiometricBridge(), JS_BRIDGE_NAME)

        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView navigation after handing the URI to another app;
            // returning false lets the WebView load it.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val uri = request.url
                if (shouldOpenExternal(uri)) {
                    openExternal(uri)
                    return true
                }
                return false
            }

            // Blank URLs are skipped. The four steps run in this order on every finished load, so
            // on the first authenticated page the draft is saved to the vault before the biometric
            // offer appears.
            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                val safeUrl = url.orEmpty()
                if (safeUrl.isNotBlank()) {
                    refreshSessionControlsVisibility(safeUrl)
                    maybeAttachLoginBiometricHook(safeUrl)
                    persistPendingLoginDraftIfNeeded(safeUrl)
                    maybeOfferBiometricAfterLogin(safeUrl)
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Completes any earlier unanswered chooser with null first, so that request is not
                // left waiting when a new one takes its place.
                this@WebPanelActivity.filePathCallback?.onReceiveValue(null)
                this@WebPanelActivity.filePathCallback = filePathCallback

                return try {
                    // Uses the page's accept types through createIntent when params exist;
                    // otherwise it falls back to any openable file of any type.
                    val chooserIntent = fileChooserParams?.createIntent()
                        ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                        }
                    filePickerLauncher.launch(chooserIntent)
                    true
                } catch (_: ActivityNotFoundException) {
                    this@WebPanelActivity.filePathCallback = null
                    false
                }
            }
        }

        // A fresh start loads a URL from the intent. A recreation restores the WebView's saved
        // back/forward state instead of loading again.
        if (savedInstanceState == null) {
            // A missing, empty or whitespace-only extra falls back to DEFAULT_URL.
            val intentUrl = intent.getStringExtra(EXTRA_URL)
                ?.trim()
                ?.ifBlank { null }
            val requestedUrl = intentUrl ?: DEFAULT_URL
            // When asked to skip the session, only session cookies are removed, so the one-year
            // app cookies survive. The request then carries both the query parameter and the
            // X-SP-Skip-Trusted-Session header.
            val skipTrustedSession = intent.getBooleanExtra(EXTRA_SKIP_TRUSTED_SESSION, false)
            val loadUrl = if (skipTrustedSession) {
                clearSessionCookiesOnly()
                appendSkipTrustedSessionParam(requestedUrl)
            } else {
                requestedUrl
            }
            webView.loadUrl(loadUrl, mobileRequestHeaders(skipTrustedSession = skipTrustedSession))
        } else {
            webView.restoreState(savedInstanceState)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView history that onCreate hands to restoreState when the activity is
        // recreated.
        webView.saveState(outState)
    }

    override fun onDestroy() {
        // Answers a chooser that is still open with null so the page is not left waiting after the
        // activity is gone.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        super.onDestroy()
    }

    /**
     * The disable button shows only while the biometric flag is on for the current access target.
     */
    private fun refreshBiometricSessionButton() {
        val biometricEnabled = SecurityPrefs.isBiometricEnabled(this, accessTarget)
        disableBiometricButton.visibility = if (biometricEnabled) View.VISIBLE else View.GONE
    }

    /**
     * The original padding is captured once, so each inset dispatch adds the bars to the base
     * value instead of to padding added earlier. With a base top of 16 and a 24 px status bar, the
     * top stays 40 on every dispatch.
     */
    private fun applySystemInsets() {
        val initialPaddingLeft = panelRoot.paddingLeft
        val initialPaddingTop = panelRoot.paddingTop
        val initialPaddingRight = panelRoot.paddingRight
        val initialPaddingBottom = panelRoot.paddingBottom

        // Only the top and bottom bar insets are applied; left and right keep their original
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(panelRoot) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                initialPaddingLeft,
                initialPaddingTop + systemBars.top,
                initialPaddingRight,
                initialPaddingBottom + systemBars.bottom,
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces a first dispatch, so padding is applied even if insets arrived before the
        // listener was set.
        ViewCompat.requestApplyInsets(panelRoot)
    }

    /**
     * The footer holding logout and disable-biometric shows only on authenticated panel pages; the
     * button state is refreshed each time it is shown.
     */
    private fun refreshSessionControlsVisibility(url: String) {
        val showFooter = isAuthenticatedPanelUrl(url)
        sessionFooterBar.visibility = if (showFooter) View.VISIBLE else View.GONE
        if (showFooter) {
            refreshBiometricSessionButton()
        }
    }

    private fun confirmDisableBiometric() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.session_disable_biometric))
            .setMessage(getString(R.string.session_disable_biometric_message))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.session_disable_biometric)) { _, _ ->
                SecurityPrefs.setBiometricEnabled(this, accessTarget, false)
                // Turning biometrics off also deletes the saved credentials and expires the
                // trusted-device cookies, so the next login starts from a typed password.
                CredentialVault.clear(this, accessTarget)
                clearTrustedDeviceCookies()
                refreshBiometricSessionButton()
                // As a when expression this must cover every AccessTarget constant, so a new
                // constant needs a branch here and in the other message lookups.
                val disabledMessage = when (accessTarget) {
                    AccessTarget.SUPERADMIN -> R.string.biometric_disabled_superadmin
                    AccessTarget.CLIENTES -> R.string.biometric_disabled_subpanel
                }
                Toast.makeText(
                    this,
                    getString(disabledMessage),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            .show()
    }

    /**
     * Runs on every page load but passes only once per session, only while biometrics are off and
     * the hardware is ready, and only on an authenticated page.
     */
    private fun maybeOfferBiometricAfterLogin(url: String) {
        if (askedBiometricOfferThisSession) return
        if (SecurityPrefs.isBiometricEnabled(this, accessTarget)) return
        if (!isBiometricAvailable()) return
        if (!isAuthenticatedPanelUrl(url)) return

        // Set before the dialog appears, so declining also counts and later loads in the same
        // session do not ask again.
        askedBiometricOfferThisSession = true

        val offerMessage = when (accessTarget) {
            AccessTarget.SUPERADMIN -> R.string.biometric_offer_message_superadmin
            AccessTarget.CLIENTES -> R.string.biometric_offer_message_subpanel
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.biometric_offer_title))
            .setMessage(getString(offerMessage))
            .setNegativeButton(getString(R.string.biometric_offer_decline), null)
            .setPositiveButton(getString(R.string.biometric_offer_accept)) { _, _ ->
                SecurityPrefs.setBiometricEnabled(this, accessTarget, true)
                refreshBiometricSessionButton()
                val enabledMessage = when (accessTarget) {
                    AccessTarget.SUPERADMIN -> R.string.biometric_enabled_superadmin
                    AccessTarget.CLIENTES -> R.string.biometric_enabled_subpanel
                }
                Toast.makeText(
                    this,
                    getString(enabledMessage),
                    Toast.LENGTH_SHORT,
                ).show()
            }
            .show()
    }

    /**
     * Runs only on login-path pages. The biometric flag is written into the script as a literal
     * when it is injected, so changing the setting later has no effect on a page that is already
     * hooked.
     */
    private fun maybeAttachLoginBiometricHook(url: String) {
        if (!isLoginPath(normalizedPath(url))) {
            return
        }

        // The window flag stops a second injection into the same document from adding duplicate
        // listeners; a new page load starts a fresh window. Submit is captured in the capture
        // phase, so the draft is read before the page's own handlers run. Only the username and
        // codigo inputs are intercepted; the password field is not. fieldKey is the input's name,
        // or its id when it has no name, for example "username".
        val js = """
            (function() {
                if (window.__spBiometricHooked) return;
                if (!window.$JS_BRIDGE_NAME) return;

                window.__spBiometricHooked = true;
                window.__spManualInputUnlocked = false;
                var biometricEnabled = ${SecurityPrefs.isBiometricEnabled(this, accessTarget)};

                var captureDraft = function() {
                    if (!window.$JS_BRIDGE_NAME.captureLoginDraft) return;
                    var username = (document.querySelector('input[name="username"], input#username') || {}).value || '';
                    var password = (document.querySelector('input[name="password"], input#password') || {}).value || '';
                    var code = (document.querySelector('input[name="codigo"], input#codigo') || {}).value || '';
                    window.$JS_BRIDGE_NAME.captureLoginDraft(username, password, code);
                };

                var form = document.querySelector('form[data-turnstile-form]') || document.querySelector('form');
                if (form) {
                    form.addEventListener('submit', function() {
                        captureDraft();
                    }, true);
                }

                var candidates = Array.prototype.slice.call(
                    document.querySelectorAll('input[name="username"], input#username, input[name="codigo"], input#codigo')
                );
                if (!candidates.length) return;

                var requestPrompt = function(fieldKey) {
                    if (!biometricEnabled) return;
                    if (window.__spManualInputUnlocked) return;
                    window.$JS_BRIDGE_NAME.requestBiometricLogin(fieldKey || '');
                };

                candidates.forEach(function(input) {
                    var fieldKey = input.name || input.id || '';

                    input.addEventListener('touchstart', function(event) {
                        if (!biometricEnabled) return;
                        if (window.__spManualInputUnlocked) return;
                        event.preventDefault();
                        requestPrompt(fieldKey);
                    }, { capture: true, passive: false });

                    input.addEventListener('mousedown', function(event) {
                        if (!biometricEnabled) return;
                        if (window.__spManualInputUnlocked) return;
                        event.preventDefault();
                        requestPrompt(fieldKey);
                    }, true);

                    input.addEventListener('focus', function(event) {
                        if (!biometricEnabled) return;
                        if (window.__spManualInputUnlocked) return;
                        event.preventDefault();
                        requestPrompt(fieldKey);
                    }, true);
                });
            })();
        """.trimIndent()

        // No result is read back from the script, so the callback is null.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Falls back to unlocking manual input when biometrics are off or the hardware is not ready.
     * The in-progress check silently drops repeated calls from the same tap.
     */
    private fun promptBiometricForTrustedLogin(fieldKey: String) {
        if (biometricPromptInProgress) return
        if (!SecurityPrefs.isBiometricEnabled(this, accessTarget)) {
            enableManualInput(fieldKey)
            return
        }

        if (!isBiometricAvailable()) {
            Toast.makeText(
                this,
                getString(R.string.biometric_not_available),
                Toast.LENGTH_SHORT,
            ).show()
            enableManualInput(fieldKey)
            return
        }

        // Set before the prompt is built and cleared in both the success and the error callback.
        biometricPromptInProgress = true
        val biometricSubtitle = when (accessTarget) {
            AccessTarget.SUPERADMIN -> R.string.biometric_subtitle_superadmin
            AccessTarget.CLIENTES -> R.string.biometric_subtitle_subpanel
        }
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_title))
            .setSubtitle(getString(biometricSubtitle))
            .setNegativeButtonText(getString(R.string.login_with_password))
            .build()

        // The callbacks run on the main executor, so they can touch webView and the activity
        // fields directly.
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    biometricPromptInProgress = false
                    // Checks the page again after the prompt, because the WebView may have
                    // navigated while the prompt was open; it fills nothing unless the page is an
                    // https panel page.
                    if (!isPanelPageUrl(webView.url.orEmpty())) {
                        return
                    }
                    val credentials = CredentialVault.load(this@WebPanelActivity, accessTarget)
                    // With no saved login for this target, the user is told so and the tapped
                    // field is unlocked for typing.
                    if (credentials == null) {
                        Toast.makeText(
                            this@WebPanelActivity,
                            getString(R.string.biometric_missing_saved_login),
                            Toast.LENGTH_SHORT,
                        ).show()
                        enableManualInput(fieldKey)
                        return
                    }
                    autofillAndSubmitLogin(credentials)
                }

                // The negative button, "login with password", unlocks manual input. A cancel stays
                // silent, and any other error shows a toast. In both of those cases the fields
                // stay locked, so the next tap prompts again.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    biometricPromptInProgress = false
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        enableManualInput(fieldKey)
                        return
                    }

                    val cancelled = errorCode == BiometricPrompt.ERROR_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_USER_CANCELED
                    if (!cancelled) {
                        Toast.makeText(
                            this@WebPanelActivity,
                            getString(R.string.biometric_error),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            },
        )

        prompt.authenticate(promptInfo)
    }

    private fun autofillAndSubmitLogin(credentials: SavedLoginCredentials) {
        // JSONObject.quote turns each value into a quoted JavaScript string literal, so quotes and
        // backslashes stay inside it. The value ab"c becomes "ab\"c".
        val usernameJson = JSONObject.quote(credentials.username)
        val passwordJson = JSONObject.quote(credentials.password)
        val codeJson = JSONObject.quote(credentials.code)
        // Sets the manual-input flag first, so the hook's focus listeners do not prompt again
        // while the fields are filled. It fires input and change events so page scripts see the
        // new values. It captures the draft explicitly because form.submit() does not fire the
        // submit event that the hook listens for.
        val js = """
            (function() {
                window.__spManualInputUnlocked = true;

                var username = document.querySelector('input[name="username"], input#username');
                var password = document.querySelector('input[name="password"], input#password');
                var code = document.querySelector('input[name="codigo"], input#codigo');

                if (username) {
                    username.value = $usernameJson;
                    username.dispatchEvent(new Event('input', { bubbles: true }));
                    username.dispatchEvent(new Event('change', { bubbles: true }));
                }

                if (password) {
                    password.value = $passwordJson;
                    password.dispatchEvent(new Event('input', { bubbles: true }));
                    password.dispatchEvent(new Event('change', { bubbles: true }));
                }

                if (code) {
                    code.value = $codeJson;
                    code.dispatchEvent(new Event('input', { bubbles: true }));
                    code.dispatchEvent(new Event('change', { bubbles: true }));
                }

                var form = document.querySelector('form[data-turnstile-form]') || document.querySelector('form');
                if (!form) return;

                if (window.$JS_BRIDGE_NAME && window.$JS_BRIDGE_NAME.captureLoginDraft) {
                    window.$JS_BRIDGE_NAME.captureLoginDraft($usernameJson, $passwordJson, $codeJson);
                }

                if (form.requestSubmit) {
                    form.requestSubmit();
                } else {
                    form.submit();
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(js, null)
    }

    /**
     * Only an authenticated URL counts as a finished login. The draft is saved when both username
     * and password are non-blank, even if the code is empty. Both branches clear the draft, so
     * each one is used at most once.
     */
    private fun persistPendingLoginDraftIfNeeded(url: String) {
        if (!isAuthenticatedPanelUrl(url)) {
            return
        }

        val draft = pendingLoginDraft ?: return
        if (draft.username.isNotBlank() && draft.password.isNotBlank()) {
            CredentialVault.save(
                context = this,
                target = accessTarget,
                username = draft.username,
                password = draft.password,
                code = draft.code,
            )
            pendingLoginDraft = null
        } else {
            pendingLoginDraft = null
        }
    }

    /**
     * Unlocks the hooked fields for typing and focuses the one the user touched. Key "codigo"
     * builds the selector input[name="codigo"], input#codigo, and an empty key falls back to the
     * first username or codigo input. select() highlights any text already in the field.
     */
    private fun enableManualInput(fieldKey: String) {
        val js = """
            (function() {
                window.__spManualInputUnlocked = true;
                var key = ${JSONObject.quote(fieldKey)};
                var selector = key
                    ? ('input[name="' + key + '"], input#' + key)
                    : 'input[name="username"], input#username, input[name="codigo"], input#codigo';
                var field = document.querySelector(selector);
                if (!field) return;
                field.focus();
                if (field.select) {
                    field.select();
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(js, null)
    }

    /**
     * BIOMETRIC_WEAK accepts class 2 or stronger sensors; any status other than success, such as
     * no hardware or nothing enrolled, counts as unavailable.
     */
    private fun isBiometricAvailable(): Boolean {
        val manager = BiometricManager.from(this)
        val result = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        return result == BiometricManager.BIOMETRIC_SUCCESS
    }

    /**
     * Logout waits for confirmation from the footer button; back on a dashboard URL calls
     * performLogout directly.
     */
    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.logout_title))
            .setMessage(getString(R.string.logout_message))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.logout_confirm)) { _, _ ->
                performLogout()
            }
            .show()
    }
    /**
     * Cookies are flushed to disk and web storage is wiped before the reload, so the login page
     * starts with no prior state beyond the app's own cookies, which are set again.
     */
    private fun performLogout() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeSessionCookies(null)
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
        markMobileAppSession()

        WebStorage.getInstance().deleteAllData()

        webView.loadUrl("about:blank")
        webView.clearCache(true)
        webView.clearHistory()
        webView.clearFormData()
        // Resets the offer flag so the next login in this activity may offer biometrics again.
        askedBiometricOfferThisSession = false
        sessionFooterBar.visibility = View.GONE

        // Reloads the access target's own URL, not the URL the activity was started with.
        webView.loadUrl(accessTarget.url, mobileRequestHeaders())
        Toast.makeText(this, getString(R.string.logout_done), Toast.LENGTH_SHORT).show()
    }

    /**
     * Adds the parameter only when it is not already "1". "/clientesCRM?mobile_app=1" becomes
     * "/clientesCRM?mobile_app=1&skip_trusted_session=1", and running it a second time returns the
     * URL unchanged.
     */
    private fun appendSkipTrustedSessionParam(url: String): String {
        val parsed = Uri.parse(url)
        if (parsed.getQueryParameter("skip_trusted_session") == "1") {
            return url
        }
        return parsed.buildUpon()
            .appendQueryParameter("skip_trusted_session", "1")
            .build()
            .toString()
    }

    /**
     * Each of the three cookies is set on both the bare host and the www host. Max-Age 31536000
     * seconds is 365 days, and Secure limits them to https. The device id comes from SecurityPrefs
     * and is created on first use.
     */
    private fun markMobileAppSession() {
        val cookieManager = CookieManager.getInstance()
        val deviceId = SecurityPrefs.getOrCreateDeviceId(this)
        cookieManager.setCookie(
            "https://$PRIMARY_DOMAIN",
            "$MOBILE_SESSION_COOKIE=1; Max-Age=31536000; Path=/; Secure; SameSite=Lax",
        )
        cookieManager.setCookie(
            "https://www.$PRIMARY_DOMAIN",
            "$MOBILE_SESSION_COOKIE=1; Max-Age=31536000; Path=/; Secure; SameSite=Lax",
        )
        cookieManager.setCookie(
            "https://$PRIMARY_DOMAIN",
            "$DEVICE_ID_COOKIE=$deviceId; Max-Age=31536000; Path=/; Secure; SameSite=Lax",
        )
        cookieManager.setCookie(
            "https://www.$PRIMARY_DOMAIN",
            "$DEVICE_ID_COOKIE=$deviceId; Max-Age=31536000; Path=/; Secure; SameSite=Lax",
        )
        cookieManager.setCookie(
            "https://$PRIMARY_DOMAIN",
            "$ACCESS_TARGET_COOKIE=${accessTarget.key}; Max-Age=31536000; Path=/; Secure; SameSite=Lax",
        )
        cookieManager.setCookie(
            "https://www.$PRIMARY_DOMAIN",
            "$ACCESS_TARGET_COOKIE=${accessTarget.key}; Max-Age=31536000; Path=/; Secure; SameSite=Lax",
        )
        cookieManager.flush()
    }

    /**
     * Expires both trusted-device cookies on both hosts by writing an empty value with Max-Age=0.
     */
    private fun clearTrustedDeviceCookies() {
        val cookieManager = CookieManager.getInstance()
        val domains = listOf("https://$PRIMARY_DOMAIN", "https://www.$PRIMARY_DOMAIN")
        val cookies = listOf(
            "trusted_device_superadmin=; Max-Age=0; Path=/; Secure; SameSite=Lax",
            "trusted_device_tenant=; Max-Age=0; Path=/; Secure; SameSite=Lax",
        )
        domains.forEach { domain ->
            cookies.forEach { cookie ->
                cookieManager.setCookie(domain, cookie)
            }
        }
        cookieManager.flush()
    }

    /**
     * Removes only cookies without an expiry. Persistent cookies, including the app's one-year
     * cookies, are kept.
     */
    private fun clearSessionCookiesOnly() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeSessionCookies(null)
        cookieManager.flush()
    }

    /**
     * These headers go only with the explicit loadUrl requests; link navigations and subresource
     * requests made by the page do not carry them.
     */
    private fun mobileRequestHeaders(skipTrustedSession: Boolean = false): Map<String, String> {
        val headers = mutableMapOf(
            "X-SP-Client" to "android-app",
            "X-Requested-With" to "XMLHttpRequest",
        )
        if (skipTrustedSession) {
            headers["X-SP-Skip-Trusted-Session"] = "1"
        }
        return headers
    }

    /**
     * Plain substring match on the whole URL, so a query such as "?next=/dashboard" also counts as
     * the dashboard.
     */
    private fun isDashboardUrl(url: String): Boolean {
        val lower = url.lowercase(Locale.ROOT)
        return lower.contains("/dashboard")
    }

    private fun isAuthenticatedPanelUrl(url: String): Boolean {
        if (!isPrimaryDomainUrl(url)) {
            return false
        }

        val path = normalizedPath(url)
        if (isLoginPath(path)) {
            return false
        }

        val lower = url.lowercase(Locale.ROOT)
        return AUTHENTICATED_URL_HINTS.any { lower.contains(it) }
    }

    private fun isPanelPageUrl(url: String): Boolean {
        return try {
            // Requires https as well as a panel host; isPrimaryDomainUrl alone accepts any scheme.
            Uri.parse(url).scheme?.lowercase(Locale.ROOT) == "https" && isPrimaryDomainUrl(url)
        } catch (_: Throwable) {
            false
        }
    }

    private fun isPrimaryDomainUrl(url: String): Boolean {
        return try {
            val host = Uri.parse(url).host.orEmpty().lowercase(Locale.ROOT)
            host == PRIMARY_DOMAIN || host.endsWith(".$PRIMARY_DOMAIN")
        } catch (_: Throwable) {
            false
        }
    }

    private fun normalizedPath(url: String): String {
        return try {
            val parsed = Uri.parse(url)
            // Lowercases the path and drops trailing slashes: "/ClientesCRM/" becomes
            // "/clientescrm", and "/" becomes "".
            parsed.path.orEmpty().lowercase(Locale.ROOT).trimEnd('/')
        } catch (_: Throwable) {
            ""
        }
    }

    private fun isLoginPath(path: String): Boolean {
        // An empty path, meaning the site root, counts as a login page. The exact path
        // "/clientescrm", which is the DEFAULT_URL path, counts as well.
        if (path.isBlank()) return true
        return LOGIN_PATH_HINTS.any { hint -> path.contains(hint) } || path == "/clientescrm"
    }

    private fun shouldOpenExternal(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        // These schemes always leave the WebView, even though they have no host.
        if (scheme in listOf("mailto", "tel", "sms", "whatsapp", "intent")) {
            return true
        }

        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        // A URL without a host, such as about:blank, stays in the WebView.
        if (host.isBlank()) {
            return false
        }

        // Any host outside the panel domain and its subdomains opens in another app.
        return !(host == PRIMARY_DOMAIN || host.endsWith(".$PRIMARY_DOMAIN"))
    }

    private fun openExternal(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Throwable) {
            // Ignore if no app can handle this URI.
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS became a runtime permission only in API 33, so older versions need no
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            notificationPermissionLauncher.launch(permission)
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each call moves to the UI
     * thread before reading webView.url or writing activity fields. The URL check uses the page
     * shown at the moment the runnable runs.
     */
    private inner class LoginBiometricBridge {
        @JavascriptInterface
        fun requestBiometricLogin(fieldKey: String?) {
            runOnUiThread {
                if (isPanelPageUrl(webView.url.orEmpty())) {
                    promptBiometricForTrustedLogin(fieldKey.orEmpty())
                }
            }
        }

        @JavascriptInterface
        fun captureLoginDraft(username: String?, password: String?, code: String?) {
            runOnUiThread {
                if (isPanelPageUrl(webView.url.orEmpty())) {
                    pendingLoginDraft = LoginDraft(
                        username = username.orEmpty().trim(),
                        password = password.orEmpty(),
                        code = code.orEmpty().trim(),
                    )
                }
            }
        }
    }

    /**
     * Lives only in memory, in pendingLoginDraft, until persistPendingLoginDraftIfNeeded stores it
     * or discards it.
     */
    private data class LoginDraft(
        val username: String,
        val password: String,
        val code: String,
    )

    companion object {
        /**
         * The three EXTRA keys are public so callers can build the intent that starts this
         * activity.
         */
        const val EXTRA_URL = "extra_url"
        const val EXTRA_SKIP_TRUSTED_SESSION = "extra_skip_trusted_session"
        const val EXTRA_ACCESS_TARGET = "extra_access_target"
        private const val DEFAULT_URL = "https://vendor-app.example/clientesCRM?mobile_app=1"
        private const val PRIMARY_DOMAIN = "vendor-app.example"
        private const val MOBILE_SESSION_COOKIE = "sp_mobile_app"
        private const val DEVICE_ID_COOKIE = "sp_device_id"
        private const val ACCESS_TARGET_COOKIE = "sp_access_target"
        private const val MOBILE_USER_AGENT_TAG = "IxlaRixAndroid/1.0"
        private const val JS_BRIDGE_NAME = "IxlaRixAndroid"

        /**
         * Matched as substrings of the normalized path. "/logout" counts as a login path, so the
         * footer hides and the login hook attaches there too.
         */
        private val LOGIN_PATH_HINTS = listOf("/auth/", "/login", "/tenant_login", "/logout")
        /**
         * Matched as substrings of the whole lowercased URL, query included, not just the path.
         */
        private val AUTHENTICATED_URL_HINTS = listOf(
            "/dashboard",
            "/clientes/",
            "/superadmin/",
            "/contabilidad/",
            "/revendedores/",
            "/resellers_iptv/",
            "/admin/",
        )
    }
}
