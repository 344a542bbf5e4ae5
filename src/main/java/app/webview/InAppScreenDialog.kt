package app.webview

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton

import co.gartelor.link.android.R
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.InAppScreenResult
import co.gartelor.link.api.InAppScreenType
import co.gartelor.link.api.error

import com.safedk.android.utils.Logger

/**
 * The in-app screen shown to the user.
 *
 * It appears over the app as a full-screen dialog containing a web view. It
 * tells the host app what happened — what the user did, or that something
 * failed — once it has closed.
 */
internal class InAppScreenDialog(
    @JvmField
    val logger: GartelorLogger,
    @JvmField
    val activity: Activity,
    @JvmField
    val screenType: InAppScreenType,
    val url: String,
    val headers: Map<String, String>,
    @JvmField
    val onSync: () -> Unit,
    val onResult: (InAppScreenResult) -> Unit,
) : Dialog(activity, R.style.Theme_GartelorLink_InAppScreen), InAppScreen {

    @JvmField
    var webView: WebView? = null
    private var closeButton: ImageButton? = null

    // Content root of the layout.
    private var rootView: View? = null

    // The result reported once, when the screen closes.
    private var result: InAppScreenResult? = null

    // Whether the result has already been reported.
    @JvmField
    var finished = false

    // Whether the host window was fullscreen before Android 11; the display cutout is then applied manually.
    private var hasFullscreenFlag = false

    // System bars the host had hidden; hidden again when the dialog is attached or focused.
    private var systemBarsToHide = 0

    // Whether we are still listening for host {@link android.app.Activity} lifecycle events.
    private var lifecycleRegistered = false

    // Whether finish() has already been called.
    private var dismissing = false

    // Main-thread handler used to bounce off-main callbacks (web view / bridge / SDK result).
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    // Additional web views (child windows); destroyed together with the main one.
    @JvmField
    val extraWebViews = mutableSetOf<WebView>()

    // Host activity lifecycle callbacks, registered while the screen is shown.
    private val lifecycleCallbacks = HostActivityLifecycleCallbacks(this)

    init {
        // Back is routed through onBackPressed, so it steps back through page history before it
        // closes the screen.
        setCancelable(true)
        // A tap outside a full-screen transparent window never closes it. Only back or the close
        // button do.
        setCanceledOnTouchOutside(false)
        // Reports the outcome once the dialog is dismissed; does nothing if it was already reported.
        setOnDismissListener {
            // Any dismissal not started by finish() finds result null and reports Cancelled.
            // dismissWith's finished flag keeps it to one report.
            dismissWith(result ?: InAppScreenResult.Cancelled)
        }
    }

    // --- Presentation -------------------------------------------------------

    // Presents the screen; reports a failure if it cannot be shown.
    fun showScreen() {
        // A screen that is closing or closed is never shown again.
        if (dismissing || finished) return

        // Remember which system bars the host activity has hidden, so the dialog hides them too.
        activity.window?.let { win ->
            if (Build.VERSION.SDK_INT >= 30) {
                // If the host decor is not attached, the insets are null and systemBarsToHide
                // stays 0, so no bars are hidden.
                win.decorView.rootWindowInsets?.let { insets ->
                    var hide = 0
                    if (!insets.isVisible(WindowInsets.Type.statusBars())) {
                        hide = hide or WindowInsets.Type.statusBars()
                    }
                    if (!insets.isVisible(WindowInsets.Type.navigationBars())) {
                        hide = hide or WindowInsets.Type.navigationBars()
                    }
                    // Here the mask holds WindowInsets.Type bits. The pre-30 branch stores
                    // View.SYSTEM_UI_FLAG bits instead, and each is read back only by the branch
                    // for the same API level.
                    systemBarsToHide = hide
                }
            } else {
                // pre-R: systemUiVisibility + legacy FLAG_FULLSCREEN tell which bars are hidden.
                @Suppress("DEPRECATION")
                val vis = win.decorView.systemUiVisibility
                // Infix `and` binds tighter than `!=`, so this reads (flags and FLAG_FULLSCREEN)
                // != 0.
                @Suppress("DEPRECATION")
                val fullscreenFlag = win.attributes.flags and
                    WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
                var hide = 0
                if (fullscreenFlag ||
                    (vis and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                    // On API 28–29 this flag alone decides whether the inset listener moves the
                    // close button clear of the cutout.
                    hasFullscreenFlag = true
                    @Suppress("DEPRECATION")
                    hide = View.SYSTEM_UI_FLAG_FULLSCREEN
                }
                // Hide the navigation bar too if the host has hidden it.
                if ((vis and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                    @Suppress("DEPRECATION")
                    hide = hide or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        // The layout flag keeps content sized as if the bar were hidden, so it
                        // doesn't jump when the bar is swiped in.
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                }
                systemBarsToHide = hide
            }
        }

        activity.application?.let {
            it.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            // This flag makes dismissWith unregister exactly once, and skip unregistering when
            // there was no application.
            lifecycleRegistered = true
        }

        try {
            // onCreate runs inside show(), so layout failures land here too, along with window
            // errors such as WindowManager.BadTokenException. All of them become a Failed result
            // instead of a crash.
            show()
        } catch (e: RuntimeException) {
            onPresentFailed(e)
        }
    }

    // If presenting fails, clean up and report the failure.
    private fun onPresentFailed(e: RuntimeException) {
        error(logger, "GartelorLink.WebView", "Could not present $screenType: $e")
        dismissWith(InAppScreenResult.Failed("Could not present $screenType: ${e.message ?: "unknown error"}"))
    }

    // Closes the screen and reports the outcome.
    // Ensures the listener is only called once, even if called from multiple places.
    override fun finish(result: InAppScreenResult) {
        if (dismissing || finished) return
        // Set before dismiss() so calls that come back in through the dismiss listener or from
        // web-view callbacks are ignored.
        dismissing = true
        this.result = result
        // Dismiss the dialog; the dismiss listener then reports the result. If the dialog
        // isn't showing, or dismissing fails, report the result directly.
        if (isShowing) {
            try {
                // The dismiss listener then reports the stored result.
                dismiss()
            } catch (e: Throwable) {
                dismissWith(result)
            }
        } else {
            dismissWith(result)
        }
    }

    // Cleans up and reports the outcome exactly once.
    private fun dismissWith(result: InAppScreenResult) {
        if (finished) return
        // Set first so that onResult or destroyWebView cannot report a second time when they call
        // back in.
        finished = true
        if (lifecycleRegistered) {
            lifecycleRegistered = false
            activity.application?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        }
        // The web view and its child windows are torn down before the host callback runs.
        destroyWebView()
        onResult(result)
    }

    // Runs off-main callbacks on the main thread.
    fun runOnMainThread(action: () -> Unit) {
        // On the main thread the action runs inline and keeps caller order. From any other thread
        // it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    fun dismissOnMainThread(result: InAppScreenResult) {
        runOnMainThread { finish(result) }
    }

    // --- Dialog overrides ----------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.apply {
            // Inherit FLAG_SECURE from the host activity.
            val hostFlags =
                activity.window?.attributes?.flags ?: 0
            // Without this, a host that blocks screenshots would have its content capturable
            // through this window.
            if (hostFlags and WindowManager.LayoutParams.FLAG_SECURE != 0) {
                addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            // The cutout mode exists from API 28. ALWAYS is used only from API 30.
            if (Build.VERSION.SDK_INT >= 28) {
                attributes = attributes.also { params ->
                    params.layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= 30) {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    } else {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            }
            // Content draws under the system bars. The inset listener below then pads for the
            // keyboard and moves the close button.
            if (Build.VERSION.SDK_INT >= 30) setDecorFitsSystemWindows(false)
        }

        // If the root view is missing, checkNotNull throws IllegalStateException. That happens
        // inside show(), so showScreen reports it as Failed.
        setContentView(R.layout.gartelor_link_in_app_screen)

        // Cache the content root.
        checkNotNull(findViewById<View>(R.id.gartelorLinkScreenRoot)) {
            "Could not inflate $screenType: gartelorLinkScreenRoot missing from the layout"
        }.also { rootView = it }

        closeButton = (findViewById<ImageButton>(R.id.gartelorLinkCloseButton))?.apply {
            setOnClickListener { finish(InAppScreenResult.Cancelled) }
        }

        rootView?.setOnApplyWindowInsetsListener { view, insets ->
            val margin = view.resources.getDimensionPixelSize(R.dimen.gartelor_link_close_button_margin)

            // Extract all common insets used for both the close button and the bottom padding for API >= 30, with special handling for pre-30.
            val top: Int
            val right: Int
            val bottom: Int

            if (Build.VERSION.SDK_INT >= 30) {
                val systemInsets = insets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                )
                top = systemInsets.top
                right = systemInsets.right
                // Only the keyboard inset pads the bottom, and it is 0 while the keyboard is
                // hidden. The nav bar inset is not applied here.
                bottom = insets.getInsets(WindowInsets.Type.ime()).bottom
            } else {
                // pre-R: no bottom padding; only the display cutout is applied, and only when fullscreen.
                bottom = 0
                // Before API 30 the cutout shifts the button only if the host was fullscreen.
                // Otherwise the window already sits below the cutout.
                val cutout = if (hasFullscreenFlag && Build.VERSION.SDK_INT >= 28) {
                    view.rootWindowInsets?.displayCutout
                } else {
                    null
                }
                if (cutout != null) {
                    top = cutout.safeInsetTop
                    right = cutout.safeInsetRight
                } else {
                    top = 0
                    right = 0
                }
            }

            // View edge-to-edge under bars, web view flush to bottom: lift it above IME (0 when hidden).
            view.setPadding(0, 0, 0, bottom)

            // The close button sits below and to the left of the insets
            // so the cutout doesn't cover it.
            (closeButton?.layoutParams as? FrameLayout.LayoutParams)?.let { layoutParams ->
                val desiredMargin = margin + top
                val desiredHorizontalMargin = margin + right
                // Margins are reassigned only when they change, which avoids a new layout request
                // on every inset dispatch. For example, a 16px margin with an 80px top inset gives
                // topMargin 96.
                if (layoutParams.topMargin != desiredMargin ||
                    layoutParams.rightMargin != desiredHorizontalMargin) {
                    layoutParams.topMargin = desiredMargin
                    layoutParams.rightMargin = desiredHorizontalMargin
                    closeButton?.layoutParams = layoutParams
                }
            }

            // Insets are returned unconsumed, so child views still receive them.
            insets
        }

        // Configure the web view from the layout.
        webView = (findViewById<WebView>(R.id.gartelorLinkWebView))?.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                // Popups and window.open are allowed. ChildWindowChromeClient hosts them, and
                // their views are tracked in extraWebViews.
                setSupportMultipleWindows(true)
                setSafeBrowsingEnabled(true)
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            // Transparent background.
            setBackgroundColor(Color.TRANSPARENT)
            overScrollMode = View.OVER_SCROLL_NEVER

            // Expose the JavaScript bridge before the page loads.
            addJavascriptInterface(JsBridge(this@InAppScreenDialog), "GartelorLink")
            webViewClient = InAppWebViewClient(this@InAppScreenDialog)

            webChromeClient = ChildWindowChromeClient(this@InAppScreenDialog)

            // Start from a clean state: wipe the web view's history and form data.
            clearHistory()
            clearFormData()

            // Clear the trusted domains' cookies before loading the page.
            clearCookies()

            // The headers go with this first request only, not with later navigations.
            loadUrl(this@InAppScreenDialog.url, headers)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can reappear after focus loss, for example from a system dialog, so they are hidden
        // again on every regained focus.
        if (hasFocus && systemBarsToHide != 0) {
            window?.let { win ->
                if (Build.VERSION.SDK_INT >= 30) {
                    win.insetsController?.apply {
                        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        hide(systemBarsToHide)
                    }
                } else {
                    @Suppress("DEPRECATION")
                    win.decorView.systemUiVisibility = systemBarsToHide or
                            // Sticky immersive mode lets a swipe show the bars briefly, after
                            // which they hide again.
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (systemBarsToHide != 0) {
            window?.let { win ->
                if (Build.VERSION.SDK_INT >= 30) {
                    win.insetsController?.apply {
                        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        hide(systemBarsToHide)
                    }
                } else {
                    @Suppress("DEPRECATION")
                    win.decorView.systemUiVisibility = systemBarsToHide or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }
            }
        }
    }

    // The screen doesn't dismiss immediately when hardware back is pressed: instead it redirects to the page's history:
    // - If the web view has past pages: go back to the previous page
    // - If the web view has no past pages: close the whole flow and report Cancelled
    override fun onBackPressed() {
        val view = webView
        if (view != null && view.canGoBack()) {
            view.goBack()
        } else {
            finish(InAppScreenResult.Cancelled)
        }
    }

    // --- Internals shared with client / bridge ------------------------------

    fun openExternal(url: String) {
        val intent = try {
            if (url.startsWith("intent:")) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    // Component, selector and self-targeting package are cleared so a parsed
                    // intent link cannot name an explicit target or open the host app itself.
                    component = null
                    selector = null
                    if (`package` == activity.packageName) `package` = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
        } catch (_: Exception) {
            // A malformed address is dropped without opening anything.
            return
        }
        // Only activities that accept browsable links can match.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Never let a bad link crash the host.
        try {
            activity.startActivitySafely(intent)
        } catch (_: ActivityNotFoundException) {}
    }

    // Logs the call, then starts the activity if there is an intent.
    private fun Activity.startActivitySafely(intent: Intent?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) return
        startActivity(intent)
    }

    private fun clearCookies() {
        val manager = CookieManager.getInstance()

        // "https://<domain>" and "https://www.<domain>" for each trusted domain.
        val trustedOrigins = TrustedDomains.TRUSTED_DOMAINS.flatMap { domain ->
            listOf("https://$domain", "https://www.$domain")
        }

        // Expire every named cookie of each trusted origin on that same origin, since the
        // CookieManager treats `https://<domain>` and `https://www.<domain>` as distinct origins.
        for (origin in trustedOrigins) {
            // getCookie returns null when the origin has no cookies. Otherwise it returns a string
            // such as "a=1; b=2", which expires a and b.
            val cookies = manager.getCookie(origin) ?: continue
            cookies.split(";").forEach { pair ->
                pair.trim().split("=").firstOrNull()?.trim()
                    ?.takeIf { it.isNotEmpty() }?.let { name ->
                        manager.setCookie(
                            origin,
                            "$name=; Max-Age=0; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/",
                        )
                    }
            }
        }
    }

    fun destroyWebView() {
        webView?.apply {
            stopLoading()
            // Detach the bridge and the chrome client before destroying.
            removeJavascriptInterface("GartelorLink")
            webChromeClient = null
            (parent as? ViewGroup)?.removeView(this)
            removeAllViews()
            // WebView.destroy() must come after the view is removed from its parent.
            destroy()
        }
        // Nulling the field makes a second call, for example after onRenderProcessGone and again
        // in dismissWith, a no-op.
        webView = null
        // Iterate over a copy of the set.
        extraWebViews.toList().forEach { child ->
            if (extraWebViews.remove(child)) {
                child.stopLoading()
                child.destroy()
            }
        }
    }
}
