/*
 * Hosts the site in one WebView and connects it to native photo, health, download and permission
 * features. onCreate checks the inflated layout, starts a pulsing loading curtain and configures
 * the WebView. It then registers a message listener and document-start scripts for the allowed
 * origins, and loads a launch link, the saved location or the sign-in page. Suspend functions
 * start pickers and prompts, store a CompletableDeferred in a pending field and await it, while
 * the launcher fields pass results to MainActivityResultCallback. Lifecycle callbacks pause and
 * resume the WebView, switch network monitoring on in onStart and off in onStop, and reload a page
 * left for 30 minutes or more.
 */
package com.ixnomex.dipitous

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.health.connect.client.PermissionController
import androidx.webkit.WebViewFeature
import androidx.webkit.internal.WebViewFeatureInternal
import app.browser.ActivityFunction
import app.browser.ContextServiceSupplier
import app.browser.MainActivityChecker
import app.browser.MainActivityClickListener
import app.browser.MainActivityResultCallback
import app.browser.MainActivityTask
import app.browser.PullRefreshHandler
import app.webkit.compat.WebViewCompat
import browser.WebNavigationClient
import client.ShellChromeClient
import curtain.LoadingCurtain
import databinding.MainBinding
import host.ActivityHost
import photos.PhotoPickerBridge
import photosync.PhotoSyncWorker
import app.health.HealthSync
import app.support.HealthSupport
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import app.browser.DownloadHandler
import shell.BackCallback
import shell.InsetsListener
import shell.NetworkWatcher
import shell.PermissionRequest
import shell.ResumeTask
import app.browser.SiteUrls
import shell.SplashExitListener
import shell.TouchListener
import helpers.BannerToast
import helpers.FileSaver
import support.NativeBridge

class MainActivity : ComponentActivity() {
    /**
     * Both lazies are built by ContextServiceSupplier with different indices. Their values are
     * cast to SharedPreferences and ConnectivityManager where they are used, so each is created
     * only on first use.
     */
    val preferencesLazy = lazy(ContextServiceSupplier(this, 0))
    val connectivity = lazy(ContextServiceSupplier(this, 1))
    /**
     * Registered with the back dispatcher in onCreate, and switched on or off by
     * updateNavigationState.
     */
    val backCallback = BackCallback(this)
    /**
     * The one callback object that setNetworkMonitoring registers and unregisters, so both calls
     * refer to the same instance.
     */
    val networkCallback = NetworkWatcher(this)
    /**
     * Two separate ActivityHost instances: this one goes to the WebViewClient and the next to the
     * WebChromeClient.
     */
    val webViewClientHandler = ActivityHost(this)
    val webChromeHandler = ActivityHost(this)

    /**
     * All result launchers are registered as field initializers, which places the registration
     * before the activity starts. Each launcher gets its own MainActivityResultCallback with a
     * distinct index.
     */
    val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MainActivityResultCallback(this, 0)::onActivityResult)

    val permissionLock = Mutex()

    val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), MainActivityResultCallback(this, 1)::onActivityResult)

    val pickPhotoLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia(), MainActivityResultCallback(this, 2)::onActivityResult)

    val pickPhotosLauncher =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(), MainActivityResultCallback(this, 3)::onActivityResult)

    /**
     * Its contract builds the Health Connect permission request from the provider package given
     * here. requestHealthPermissions launches it with a set of permission strings.
     */
    val healthPermissionLauncher =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract("com.google.android.apps.healthdata"), MainActivityResultCallback(this, 4)::onActivityResult)

    /**
     * The four lateinit helpers below, and binding, are assigned in onCreate. They must not be
     * read before that point.
     */
    lateinit var binding: MainBinding
    lateinit var curtain: LoadingCurtain
    lateinit var banner: BannerToast
    lateinit var downloads: FileSaver
    lateinit var photos: PhotoPickerBridge

    /**
     * Stays null when HealthSupport reports health data as unavailable. In that case the bridge
     * gets no health handler and the health page script is left out.
     */
    var health: HealthSync? = null

    /**
     * onStart reloads a stale page only when this is true.
     */
    var pageShown = false
    /**
     * hideErrorView clears this. retryLoad falls back to the sign-in page when it is null.
     */
    var pendingUrl: String? = null
    @JvmField
    var offline = false
    /**
     * Set in onStop. The value 0 means the activity has not stopped yet, and onStart skips the
     * stale-page reload in that case.
     */
    var lastStopTime = 0L
    var networkRegistered = false
    var pullToRefreshAllowed = false

    /**
     * When non-null, a fullscreen custom view is showing. updateNavigationState then keeps back
     * handling enabled even without web history.
     */
    var customView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null

    @JvmField
    var filePathCallback: ValueCallback<Array<Uri>?>? = null
    /**
     * Set by handleFileChooser to the FileProvider URI the camera writes to, once a capture intent
     * has been prepared.
     */
    var cameraPhotoUri: Uri? = null

    /**
     * Each pending deferred holds the request now in flight. The suspend function that sets one
     * clears it again in a finally block.
     */
    var pendingPermissions: CompletableDeferred<Map<String, Boolean>>? = null
    var pendingPick: CompletableDeferred<List<Uri>>? = null
    var pendingHealthPermissions: CompletableDeferred<Set<String>>? = null

    override fun onCreate(bundle: Bundle?) {
        // A PhotoPickerBridge built from the activity alone. Its readSplashAttributes runs before
        // super.onCreate, and showSplashView runs after it.
        val splashScreen = PhotoPickerBridge(this)
        splashScreen.readSplashAttributes()

        super.onCreate(bundle)

        // Lays the window out edge to edge behind the system bars.
        enableEdgeToEdge()
        splashScreen.showSplashView(SplashExitListener())

        // Inflated without a parent. The root is later cast to FrameLayout and passed to
        // setContentView directly.
        val view = layoutInflater.inflate(R.layout.activity_main, null, false)
        // Throws a NullPointerException naming the resource of the missing ID. A layout without
        // the retry view, for example, fails here at startup and not later at first use.
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        val bannerView = view.findViewById<View>(R.id.banner) as TextView? ?: missingView(R.id.banner)
        val curtainView = view.findViewById<View>(R.id.curtain) as FrameLayout? ?: missingView(R.id.curtain)
        val curtainGlow = view.findViewById<View>(R.id.curtainGlow) as View? ?: missingView(R.id.curtainGlow)
        // curtainMark and curtainTagline are checked for presence but are not kept or passed to
        // MainBinding.
        view.findViewById<View>(R.id.curtainMark) as ImageView? ?: missingView(R.id.curtainMark)
        val curtainSpinner = view.findViewById<View>(R.id.curtainSpinner) as ProgressBar? ?: missingView(R.id.curtainSpinner)
        view.findViewById<View>(R.id.curtainTagline) as TextView? ?: missingView(R.id.curtainTagline)
        val customViewFrame = view.findViewById<View>(R.id.customView) as FrameLayout? ?: missingView(R.id.customView)
        val errorView = view.findViewById<View>(R.id.error) as LinearLayout? ?: missingView(R.id.error)
        val errorIcon = view.findViewById<View>(R.id.errorIcon) as ImageView? ?: missingView(R.id.errorIcon)
        val errorMessage = view.findViewById<View>(R.id.errorMessage) as TextView? ?: missingView(R.id.errorMessage)
        val errorTitle = view.findViewById<View>(R.id.errorTitle) as TextView? ?: missingView(R.id.errorTitle)
        val progressBar = view.findViewById<View>(R.id.progress) as ProgressBar? ?: missingView(R.id.progress)
        val refreshLayout = view.findViewById<View>(R.id.refresh) as SwipeRefreshLayout? ?: missingView(R.id.refresh)
        val retryView = view.findViewById<View>(R.id.retry) as TextView? ?: missingView(R.id.retry)
        val rootLayout = view as FrameLayout
        val settingsView = view.findViewById<View>(R.id.settings) as TextView? ?: missingView(R.id.settings)
        val webView = view.findViewById<View>(R.id.web) as WebView? ?: missingView(R.id.web)

        // Arguments follow MainBinding's constructor order, so reordering them would mix up views
        // of the same type, such as the TextViews.
        binding = MainBinding(
            bannerView, curtainView, curtainGlow, curtainSpinner,
            customViewFrame, errorView, errorIcon, errorMessage, errorTitle,
            progressBar, refreshLayout, retryView, rootLayout, settingsView,
            webView
        )
        setContentView(rootLayout)
        // The insets go to InsetsListener because the window is drawn edge to edge.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root, InsetsListener())

        // The curtain glow pulses while the first page loads.
        val loadingCurtain = LoadingCurtain(binding)
        // Alpha runs from 0.35 to 1.0 over 2200 ms and then reverses without end, so one full glow
        // cycle lasts 4400 ms.
        val pulse = ObjectAnimator.ofFloat(binding.curtainGlow, View.ALPHA, 0.35f, 1.0f)
        pulse.duration = 2200L
        pulse.repeatMode = ValueAnimator.REVERSE
        pulse.repeatCount = ValueAnimator.INFINITE
        pulse.interpolator = AccelerateDecelerateInterpolator()
        pulse.start()
        // The animator is handed to the curtain, and the curtain's reveal runnable is posted to
        // run 1200 ms after this point.
        loadingCurtain.pulse = pulse
        binding.curtain.postDelayed(loadingCurtain.reveal, 1200L)
        curtain = loadingCurtain

        banner = BannerToast(binding.banner)

        // A MainActivityChecker posted on the curtain view, set to run 12 seconds after onCreate.
        binding.curtain.postDelayed(MainActivityChecker(this, 0), 12_000L)

        // The helpers share the activity's lifecycleScope, so coroutines they start there end when
        // the activity is destroyed.
        downloads = FileSaver(this, binding.web, lifecycleScope)

        photos = PhotoPickerBridge(this, lifecycleScope)

        if (HealthSupport.isAvailable(this)) {
            health = HealthSync(this, lifecycleScope)
        }

        // Remote debugging of web contents is switched off for every WebView in the process, not
        // just this one.
        WebView.setWebContentsDebuggingEnabled(false)
        webView.setBackgroundColor(getColor(R.color.paper))

        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        val s = webView.settings
        // JavaScript and DOM storage must be on for the bridge scripts below. File and content URL
        // access stay off, and autoplay does not wait for a user gesture.
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.setGeolocationEnabled(true)

        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.displayZoomControls = false

        // HTTP subresources are never loaded into an HTTPS page.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        val defaultUA = s.userAgentString
        // The WebView's own user agent is kept and a marker is appended. A default of "Mozilla/5.0
        // (...)" becomes "Mozilla/5.0 (...) Dipitous-Android/1.0", so the server can tell it is
        // inside the app.
        s.userAgentString = "$defaultUA Dipitous-Android/1.0"
        CookieManager.getInstance().setAcceptCookie(true)

        // The same origin list limits both the message listener and the document-start scripts, so
        // pages from other origins get neither.
        val originRules = SiteUrls.allowedOrigins
        // Exposes the native bridge to the page as `__dipitousAndroid`.
        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            val bridgeCallback = ActivityFunction(0, this)
            // The bridge receives the photo, health and download helpers, plus an ActivityFunction
            // as its callback. health may be null here.
            val bridge = NativeBridge()
            bridge.photos = photos
            bridge.health = health
            bridge.downloads = downloads
            bridge.callback = bridgeCallback
            if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")
            }
            val provider = WebViewCompat.getOrCreateWebView(webView)
            // The page sees this listener as the window.__dipitousAndroid object, and the first
            // injected script relies on that name.
            provider.addWebMessageListener(
                "__dipitousAndroid",
                originRules.toTypedArray(),
                bridge
            )
        }
        // Injected at document start on every navigation, before any page script runs.
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            // The scripts are joined with newlines and run in list order. The first one defines
            // window.__dipitousBridge(handler), which wraps __dipitousAndroid and tags every JSON
            // message with an h field naming the handler: photos, health or pull. Each later
            // script that calls it returns early when it gets null, which happens when the
            // listener is missing. The photo and health scripts keep pending promises keyed by an
            // increasing id and expose batch, deliver and fail functions so replies can settle
            // them. listOfNotNull drops the health script when health is null.
            val script = listOfNotNull(
                "(function () {\n  if (window.__dipitousBridge) return;\n  window.__dipitousBridge = function (handler) {\n    var port = window.__dipitousAndroid;\n    if (!port) return null;\n    return {\n      postMessage: function (message) {\n        message.h = handler;\n        port.postMessage(JSON.stringify(message));\n      }\n    };\n  };\n})();",
                "(function () {\n  document.documentElement.classList.add('native-android');\n  window.DipitousNative = { platform: 'android' };\n})();",
                "(function () {\n  var bridge = window.__dipitousBridge('photos');\n  if (!bridge) return;\n\n  var pending = {};\n  var nextId = 1;\n  var changeListeners = [];\n\n  window.__dipitousPhotos = {\n    // A slice of a library scan, delivered while the scan is still running.\n    batch: function (id, result) {\n      var request = pending[id];\n      if (request && request.onBatch) request.onBatch(result);\n    },\n    deliver: function (id, result) {\n      var request = pending[id];\n      if (!request) return;\n      delete pending[id];\n      request.resolve(result);\n    },\n    fail: function (id, reason) {\n      var request = pending[id];\n      if (!request) return;\n      delete pending[id];\n      request.reject(new Error(reason));\n    },\n    // The device took a new photo while the app was open.\n    changed: function () {\n      changeListeners.forEach(function (listener) { listener(); });\n    }\n  };\n\n  function send(message, onBatch) {\n    return new Promise(function (resolve, reject) {\n      var id = nextId++;\n      pending[id] = { resolve: resolve, reject: reject, onBatch: onBatch };\n      message.id = id;\n      bridge.postMessage(message);\n    });\n  }\n\n  window.DipitousNative = window.DipitousNative || { platform: 'android' };\n  window.DipitousNative.photos = true;\n\n  window.DipitousNative.pickPhotos = function (limit) {\n    return send({ action: 'pick', limit: limit || 0 });\n  };\n\n  // Streams every geotagged photo taken since `since` (all of them when\n  // omitted), calling onBatch as each slice arrives.\n  window.DipitousNative.syncPhotos = function (since, onBatch) {\n    return send({ action: 'sync', since: since || null }, onBatch);\n  };\n\n  // A plain read of the current photo permission: 'full', 'limited',\n  // 'denied', or 'not_determined'. Never prompts.\n  window.DipitousNative.photoAccessStatus = function () {\n    return send({ action: 'status' });\n  };\n\n  // Asks again for more access, for someone stuck on a limited grant.\n  // Resolves once the system sheet is dismissed either way.\n  window.DipitousNative.selectMorePhotos = function () {\n    return send({ action: 'selectMore' });\n  };\n\n  window.DipitousNative.onPhotosChanged = function (listener) {\n    changeListeners.push(listener);\n  };\n\n  // Looks up library photos by id (or filename + day) and streams\n  // thumbnails back. The full images never leave the device.\n  window.DipitousNative.photoThumbnails = function (query, onBatch) {\n    query = query || {};\n    return send({\n      action: 'thumbnails',\n      ids: query.ids || [],\n      filenames: query.filenames || [],\n      takenOn: query.takenOn || null,\n      size: query.size || null,\n      fit: !!query.fit,\n      limit: query.limit || null\n    }, onBatch);\n  };\n})();",
                if (health != null) "(function () {\n  var bridge = window.__dipitousBridge('health');\n  if (!bridge) return;\n\n  var pending = {};\n  var nextId = 1;\n\n  window.__dipitousHealth = {\n    batch: function (id, result) {\n      var request = pending[id];\n      if (request && request.onBatch) request.onBatch(result);\n    },\n    deliver: function (id, result) {\n      var request = pending[id];\n      if (!request) return;\n      delete pending[id];\n      request.resolve(result);\n    },\n    fail: function (id, reason) {\n      var request = pending[id];\n      if (!request) return;\n      delete pending[id];\n      request.reject(new Error(reason));\n    }\n  };\n\n  window.DipitousNative = window.DipitousNative || { platform: 'android' };\n  window.DipitousNative.health = true;\n\n  // Streams workouts recorded since `since`, newest run last.\n  window.DipitousNative.syncWorkouts = function (since, onBatch) {\n    return new Promise(function (resolve, reject) {\n      var id = nextId++;\n      pending[id] = { resolve: resolve, reject: reject, onBatch: onBatch };\n      bridge.postMessage({ action: 'sync', id: id, since: since || null });\n    });\n  };\n})();" else null,
                null,
                "(function () {\n  document.addEventListener('click', function (event) {\n    var node = event.target;\n    while (node && node.nodeType === 1 && !(node.tagName === 'A' && node.hasAttribute('download'))) {\n      node = node.parentNode;\n    }\n    window.__dipitousLastDownload = node && node.nodeType === 1 ? (node.getAttribute('download') || '') : '';\n  }, true);\n})();",
                "(function () {\n  var bridge = window.__dipitousBridge('pull');\n  if (!bridge) return;\n  var BLOCKING = '.leaflet-container, .maplibregl-map, .mapboxgl-map, canvas, video, iframe, ' +\n    'input[type=\"range\"], textarea, [contenteditable=\"true\"], [data-no-pull-refresh], ' +\n    'dialog[open], [role=\"dialog\"], [aria-modal=\"true\"]';\n  function allowed(target) {\n    var root = document.scrollingElement || document.documentElement;\n    if (root.scrollTop > 0) return false;\n    var node = target && target.nodeType === 1 ? target : (target && target.parentElement);\n    if (node && node.closest && node.closest(BLOCKING)) return false;\n    while (node && node !== document.body && node !== document.documentElement) {\n      var style = getComputedStyle(node);\n      var scrolls = /(auto|scroll)/.test(style.overflowY) && node.scrollHeight > node.clientHeight;\n      if (scrolls && node.scrollTop > 0) return false;\n      node = node.parentElement;\n    }\n    return true;\n  }\n  document.addEventListener('touchstart', function (event) {\n    bridge.postMessage({ allowed: allowed(event.target) });\n  }, { capture: true, passive: true });\n})();",
                "(function () {\n  var css = [\n    'body { -webkit-touch-callout: none; -webkit-tap-highlight-color: transparent; }',\n    'body { -webkit-text-size-adjust: 100%; overscroll-behavior-y: contain; }',\n    'body :not(input):not(textarea):not([contenteditable=\"true\"]) {',\n    '  -webkit-user-select: none; user-select: none;',\n    '}',\n    'input, textarea, [contenteditable=\"true\"] {',\n    '  -webkit-user-select: text; user-select: text;',\n    '}'\n  ].join('\\n');\n  var style = document.createElement('style');\n  style.id = 'dipitous-native-chrome';\n  style.textContent = css;\n  // Document start: there is no <head> yet, and the root element is enough.\n  (document.head || document.documentElement).appendChild(style);\n})();"
            ).joinToString("\n")
            if (!WebViewFeatureInternal.DOCUMENT_START_SCRIPT.isSupportedByWebView()) {
                throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")
            }
            val provider = WebViewCompat.getOrCreateWebView(webView)
            // Besides the bridge, the injected code tags pages with a native-android class and
            // records the download attribute of the nearest clicked anchor in
            // __dipitousLastDownload, or an empty string. It also reports on each touchstart
            // whether pull-to-refresh is allowed: it is not when the page is scrolled, when the
            // touch is inside a map, media, editor or dialog, or when a scrolled inner container
            // holds it. A style block turns off text selection outside form fields.
            provider.addDocumentStartJavaScript(script, originRules.toTypedArray())
        }

        webView.setDownloadListener(DownloadHandler(this))

        // The clients receive the ActivityHost instances held in fields, not the activity itself.
        webView.webViewClient = WebNavigationClient(webViewClientHandler)
        webView.webChromeClient = ShellChromeClient(webChromeHandler)

        binding.refresh.setColorSchemeResources(R.color.accent)

        binding.refresh.setProgressBackgroundColorSchemeResource(android.R.color.white)

        // Two separate PullRefreshHandler instances are created: this one decides whether the
        // WebView counts as scrolled up, and the one below handles the refresh itself.
        binding.refresh.setOnChildScrollUpCallback(PullRefreshHandler(webView, this))

        webView.setOnTouchListener(TouchListener(this))

        binding.refresh.setOnRefreshListener(PullRefreshHandler(webView, this))

        binding.retry.setOnClickListener(MainActivityClickListener(this, 0))
        binding.settings.setOnClickListener(MainActivityClickListener(this, 1))

        // Tied to this activity's lifecycle, so the dispatcher removes the callback once the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backCallback)
        // Runs on every onCreate, including recreations, not only on first launch.
        PhotoSyncWorker.schedule(this)

        // A usable link in the launch intent takes precedence over everything else, and the saved
        // location is not consulted.
        val initialUrl = extractLaunchUrl(intent)
        if (initialUrl != null) {
            loadUrl(initialUrl)
            return
        }
        // Resume at the last saved app location, but only with a session cookie.
        val saved = (preferencesLazy.value as SharedPreferences).getString("last_location", null)
        // A stored location is dropped unless SiteUrls accepts its host.
        val lastLocation = if (saved != null && SiteUrls.isAllowedHost(saved)) saved else null
        val baseUrl = SiteUrls.baseUrl
        // The saved location is used only with both a session cookie for the base URL and an
        // accepted location. With no saved value, or without the cookie, the page opened is
        // baseUrl + "/session/new".
        loadUrl(
            if (!SiteUrls.hasSessionCookie(CookieManager.getInstance().getCookie(baseUrl)) || lastLocation == null) {
                "$baseUrl/session/new"
            } else {
                lastLocation
            }
        )
    }

    override fun onDestroy() {
        // The content observer is unregistered before the WebView is destroyed, and the field is
        // cleared so no one uses it again.
        val observer = photos.observer
        if (observer != null) {
            photos.activity.contentResolver.unregisterContentObserver(observer)
        }
        photos.observer = null
        (binding.web.parent as? ViewGroup)?.removeView(binding.web)
        binding.web.destroy()
        super.onDestroy()
    }

    /**
     * Runs when a new intent reaches the running activity. setIntent makes getIntent return it,
     * and only a usable link changes the page. An intent without one leaves the current page as it
     * is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val navigatedUrl = extractLaunchUrl(intent)
        if (navigatedUrl != null) {
            loadUrl(navigatedUrl)
        }
    }

    override fun onPause() {
        // The WebView is paused before super.onPause and resumed after super.onResume.
        binding.web.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.web.onResume()

        val w = window
        // Light bar appearance means dark status and navigation icons. It is set again on every
        // resume.
        val insetsController = WindowInsetsControllerCompat(w, binding.root)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true

        // Each resume launches a new ResumeTask coroutine in lifecycleScope.
        lifecycleScope.launch(block = ResumeTask(this))
    }

    override fun onStart() {
        super.onStart()
        setNetworkMonitoring(true)

        // After at least 30 minutes in the background the page is reloaded, unless
        // the error screen is showing or the page is a /new or /edit form.
        if (pageShown) {
            // Example: stopped at 10:00 and started at 10:30 gives 1,800,000 ms, which equals 30 *
            // 60,000, so the page reloads. A start at 10:29 does not reload.
            if (binding.error.visibility != View.VISIBLE &&
                lastStopTime != 0L && System.currentTimeMillis() - lastStopTime >= 30 * 60_000L
            ) {
                // A null or unparsable WebView URL gives an empty path. That ends with neither
                // suffix, so the page reloads.
                val path = runCatching { Uri.parse(binding.web.url).path }.getOrNull() ?: ""
                if (!path.endsWith("/new") && !path.endsWith("/edit")) {
                    binding.web.reload()
                }
            }
        }
    }

    override fun onStop() {
        // Recorded before anything else so onStart can measure time away. Flushing the
        // CookieManager writes cookies, including the session cookie used at launch, to persistent
        // storage.
        lastStopTime = System.currentTimeMillis()
        CookieManager.getInstance().flush()
        setNetworkMonitoring(false)
        super.onStop()
    }

    /**
     * The guard makes repeated calls with the same value do nothing, so onStart and onStop never
     * register or unregister twice. Any exception from ConnectivityManager is caught by
     * runCatching and dropped.
     */
    fun setNetworkMonitoring(enabled: Boolean) {
        if (enabled == networkRegistered) return
        networkRegistered = enabled
        runCatching {
            if (enabled) (connectivity.value as ConnectivityManager).registerDefaultNetworkCallback(networkCallback)
            else (connectivity.value as ConnectivityManager).unregisterNetworkCallback(networkCallback)
        }
    }

    /**
     * Switches to the main dispatcher and runs the PermissionRequest block there. The map goes
     * from permission name to whether it was granted, and callers treat a missing key as denied.
     */
    suspend fun awaitPermissions(permissions: Array<String>): Map<String, Boolean> =
        withContext(Dispatchers.Main, PermissionRequest(this, permissions))

    /** Opens the system photo picker (one photo for a limit of 1, several otherwise) and returns the picks. */
    suspend fun pickPhotos(limit: Int): List<Uri> {
        // A limit of 1 uses the single-item picker, and any other value, including 0, uses the
        // multi-item picker. The call suspends until something completes the deferred stored in
        // pendingPick. The finally block clears it on completion and on cancellation alike.
        val picked = CompletableDeferred<List<Uri>>()
        pendingPick = picked
        try {
            val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            if (limit == 1) pickPhotoLauncher.launch(request) else pickPhotosLauncher.launch(request)
            return picked.await()
        } finally {
            pendingPick = null
        }
    }

    /** Asks Health Connect for the given permissions and returns those granted. */
    suspend fun requestHealthPermissions(permissions: Set<String>): Set<String> {
        // Suspends until the deferred stored in pendingHealthPermissions is completed with the
        // granted subset. The finally block clears it whether the wait ends normally or by
        // cancellation.
        val granted = CompletableDeferred<Set<String>>()
        pendingHealthPermissions = granted
        try {
            healthPermissionLauncher.launch(permissions)
            return granted.await()
        } finally {
            pendingHealthPermissions = null
        }
    }

    fun retryLoad() {
        // pendingUrl is read first because hideErrorView sets it to null.
        val url = pendingUrl
        hideErrorView()
        binding.refresh.isRefreshing = false
        binding.web.loadUrl(url ?: SiteUrls.baseUrl + "/session/new")
    }

    fun updateNavigationState() {
        // Back stays intercepted while a fullscreen view is shown or the WebView has history.
        // Otherwise the callback is disabled and the system default handling applies.
        backCallback.isEnabled = customView != null || binding.web.canGoBack()
    }

    fun hideErrorView() {
        pendingUrl = null
        // Any running animation on the error view is cancelled before it is hidden, so the
        // animation cannot keep acting on it afterwards.
        binding.error.animate().cancel()
        binding.error.visibility = View.GONE
    }

    fun loadUrl(url: String) {
        // Hiding the error view also clears pendingUrl. A load that starts while the error is
        // visible therefore replaces the earlier failed URL.
        if (binding.error.visibility == View.VISIBLE) hideErrorView()
        binding.web.loadUrl(url)
    }

    /**
     * Sends a link out of the WebView to another app. Any failure, from a malformed intent URI to
     * no matching activity, shows a banner.
     */
    fun openExternal(url: String) {
        try {
            val intent = if (url.startsWith("intent:")) {
                // For intent: URIs, clearing the component and selector and adding the BROWSABLE
                // category means only activities that accept browsable links can be reached, never
                // a specific named component.
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    component = null
                    selector = null
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            banner.show(getString(R.string.no_app_for_link))
        }
    }

    /**
     * Opens this app's system details screen. runCatching drops any failure without notice.
     */
    fun openAppSettings() {
        runCatching {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    fun runJavaScript(javaScript: String) {
        // Hands the script to a MainActivityTask run on the UI thread, so callers can use this
        // from any thread.
        runOnUiThread(MainActivityTask(this, javaScript, 1))
    }

    companion object {
        /**
         * The three sign-in and password-reset paths. "/session/new" is also the fallback page in
         * onCreate and retryLoad.
         */
        @JvmField
        val NEW_SESSION_PATHS: Set<String> = setOf(
            "/session/new",
            "/passwords/new",
            "/sessions/new"
        )

        /**
         * Turns a launch or new intent into a URL to load, or null to keep the default. A null
         * intent or one without an action gives null.
         */
        @JvmStatic
        fun extractLaunchUrl(intent: Intent?): String? {
            val action = intent?.action ?: return null
            return when (action) {
                // Example: a VIEW link that translateSchemeUrl cannot map, and whose host
                // isAllowedHost rejects, gives null.
                Intent.ACTION_VIEW -> {
                    val dataString = intent.dataString ?: return null
                    // A link that SiteUrls maps to an app URL wins. After that the raw link is used
                    // only if it is already an app URL. Otherwise null is returned and onCreate
                    // falls back to the saved location.
                    SiteUrls.translateSchemeUrl(dataString) ?: if (SiteUrls.isAllowedHost(dataString)) dataString else null
                }
                "androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE",
                "android.intent.action.VIEW_PERMISSION_USAGE" -> SiteUrls.baseUrl + "/privacy"
                "com.ixnomex.dipitous.OPEN_PATH" -> {
                    val fallback = SiteUrls.baseUrl + "/notifications"
                    // The extra is trimmed first, so " /trips/4 " is handled as "/trips/4".
                    val path = intent.getStringExtra("path")?.trim() ?: ""
                    // Only a single leading slash is treated as a site path, for example
                    // "/trips/4" becomes baseUrl + "/trips/4". A path starting with "//", a full
                    // URL that isn't an app URL, and a missing or blank extra all land on
                    // /notifications.
                    if (path.startsWith("/") && !path.startsWith("//")) {
                        SiteUrls.baseUrl + path
                    } else if (SiteUrls.isAllowedHost(path)) {
                        path
                    } else {
                        fallback
                    }
                }
                else -> null
            }
        }

        @JvmStatic
        fun acceptsType(prefix: String, acceptTypes: ArrayList<String>) =
            if (acceptTypes.isEmpty()) true else acceptTypes.any {
                it.startsWith(prefix) || it == "*/*"
            }

        /**
         * Builds and launches a file chooser for a web file input, with optional photo and video
         * capture. The result goes to filePickerLauncher's callback, and a failed launch is
         * reported to the page at once.
         */
        @JvmStatic
        suspend fun MainActivity.handleFileChooser(
            fileChooserParams: WebChromeClient.FileChooserParams
        ) {
            // Blank entries are dropped, so a list of only blanks becomes empty and acceptsType
            // then treats every type as accepted.
            val acceptTypes = fileChooserParams.acceptTypes
                .filter { !it.isBlank() }
                .let(::ArrayList)
            val allowsImages = acceptsType("image/", acceptTypes)
            val allowsVideos = acceptsType("video/", acceptTypes)

            val extraIntents = ArrayList<Intent>()
            // The camera prompt appears only when images or video are accepted and the permission
            // is not already granted. A denial leaves extraIntents empty, and the chooser still
            // opens without capture options.
            val cameraGranted = if (allowsImages || allowsVideos) {
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ||
                    awaitPermissions(arrayOf(Manifest.permission.CAMERA))[Manifest.permission.CAMERA] == true
            } else false

            if (cameraGranted) {
                if (allowsImages) {
                    // Each capture gets a new timestamped file under cache/captures. mkdirs makes
                    // sure the directory exists first.
                    val capturesDir = File(cacheDir, "captures")
                    capturesDir.mkdirs()
                    val photoFile = File(capturesDir, "photo-" + System.currentTimeMillis() + ".jpg")
                    // Any failure of getUriForFile gives null. The photo option is then left out
                    // and cameraPhotoUri is not set.
                    val uri = runCatching {
                        FileProvider.getUriForFile(this, "$packageName.files", photoFile)
                    }.getOrNull()
                    val captureIntent = if (uri == null) {
                        null
                    } else {
                        cameraPhotoUri = uri
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    }
                    if (captureIntent != null) {
                        extraIntents.add(captureIntent)
                    }
                }
                // Video capture is offered only when types are listed explicitly. An input with no
                // accept types allows video, but gets no video capture intent.
                if (allowsVideos && acceptTypes.isNotEmpty()) {
                    extraIntents.add(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
                }
            }

            // When the input asks for capture and a capture intent exists, the first one is
            // launched directly. That is the photo intent when images are accepted, otherwise the
            // video one. Otherwise a system chooser wraps the WebView's own intent, with the
            // capture intents as extra choices.
            val pickerIntent = if (fileChooserParams.isCaptureEnabled && extraIntents.isNotEmpty()) {
                extraIntents.first()
            } else {
                Intent.createChooser(fileChooserParams.createIntent(), null).apply {
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray())
                }
            }

            try {
                filePickerLauncher.launch(pickerIntent)
            } catch (e: Exception) {
                // If the launch fails, the WebView's callback receives null and is cleared, so the
                // page is not left waiting for a file.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }
    }
}
