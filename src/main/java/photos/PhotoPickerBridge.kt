/*
 * Bridges a web page to the device photo library, and also builds the splash screen view and
 * reports API connection failures. Each constructor fills a different set of lateinit fields, so
 * only the methods that use those fields can be called on that instance. The photo methods check
 * or request photo access, register one MediaStore observer on demand, and do any scanning or
 * thumbnail work on the IO dispatcher. Results and failures go back to the page through one
 * JsChannel, keyed by the request id. The pickerOpen flag allows one picker at a time.
 */
package photos

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleCoroutineScope
import api.ApiClient
import apiclient.ApiConnection
import apiclient.ApiKey
import apiclient.ApiManager
import callbacks.ChangeCallback
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.internal.Preconditions
import com.ixnomex.dipitous.MainActivity
import com.ixnomex.dipitous.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import photoaccess.PhotoAccessChecker
import photosync.AccessLevel
import photosync.MediaStoreObserver
import photosync.PhotoLocation
import photosync.QueryOptions
import photosync.scanPhotoLocations
import photosync.sendThumbnails
import splash.SplashViewProvider
import splashexit.ExitAnimationListener
import tasks.BindingRunnable
import webbridge.JsChannel
import java.time.LocalDate

/**
 * Native side of the photo library bridge. Results go back to the page
 * through [JsChannel] as JSON.
 *
 * The same class also sets up the splash screen view and reports
 * service binding and sign-in failures of an API connection.
 */
class PhotoPickerBridge {
    lateinit var activity: MainActivity
    lateinit var client: ApiClient
    /**
     * Only the activity-and-scope constructor sets this; it stays null otherwise.
     */
    var scope: LifecycleCoroutineScope? = null
    /**
     * Set only by the activity-and-scope constructor, so the photo methods that send results need
     * that constructor.
     */
    lateinit var channel: JsChannel
    lateinit var handler: Handler

    /**
     * Non-null once registerObserver has run; it doubles as the "already registered" flag.
     */
    var observer: MediaStoreObserver? = null
    /**
     * True only while a pickPhotos call is in progress. It is checked and set without locking, so
     * it relies on callers running on one thread.
     */
    var pickerOpen = false

    /**
     * Filled by readSplashAttributes and read by showSplashView, so that method must be called
     * first.
     */
    var splashBackgroundRes: Int? = null
    var splashBackgroundColor: Int? = null
    var splashIcon: Drawable? = null
    /**
     * True when the theme's icon size attribute points at the with-background size, which makes
     * showSplashView draw an icon background.
     */
    var iconHasBackground = false
    var exitListener: ExitAnimationListener? = null

    /**
     * Set only by the manager constructor; reportServiceBinding and onSignInFailed need it.
     */
    lateinit var manager: ApiManager
    lateinit var apiKey: ApiKey

    constructor(manager: ApiManager, client: ApiClient, apiKey: ApiKey) {
        this.manager = manager
        this.client = client
        this.apiKey = apiKey
    }

    /**
     * The channel name given here must match the one the page listens on. The handler is bound to
     * the main looper, so observer callbacks arrive on the main thread.
     */
    constructor(activity: MainActivity, scope: LifecycleCoroutineScope) {
        this.activity = activity
        this.scope = scope
        channel = JsChannel(activity, "__dipitousPhotos")
        handler = Handler(Looper.getMainLooper())
    }

    constructor(activity: MainActivity) {
        this.activity = activity
    }

    /**
     * Reads the splash screen's theme attributes (background, animated icon
     * and icon size), then switches to the post-splash theme.
     */
    fun readSplashAttributes() {
        // One TypedValue is reused by every lookup; each field is copied out before the next
        // resolveAttribute overwrites it.
        val value = TypedValue()
        val theme = activity.theme

        // Capture the background as both a resource and a flat color
        if (theme.resolveAttribute(R.attr.windowSplashScreenBackground, value, true)) {
            splashBackgroundRes = value.resourceId
            // Both values are kept because showSplashView prefers a non-zero resource id and falls
            // back to the raw data as a color.
            splashBackgroundColor = value.data
        }
        // Capture the animated icon, if the splash screen has one.
        if (theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, value, true)) {
            splashIcon = theme.getDrawable(value.resourceId)
        }
        if (theme.resolveAttribute(R.attr.splashScreenIconSize, value, true)) {
            iconHasBackground = value.resourceId == R.dimen.splashscreen_icon_size_with_background
        }
        // Runs last, so all splash attributes are read before the activity switches away from the
        // splash theme.
        applyPostSplashTheme(theme, value)
    }

    /**
     * Registers the MediaStore observer if it isn't already registered.
     *
     * Safe to call repeatedly; it returns early if already registered.
     */
    fun registerObserver() {
        if (observer != null) return
        val photoObserver = MediaStoreObserver(ChangeCallback(this), handler)
        activity.contentResolver.registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            true,
            photoObserver,
        )
        observer = photoObserver
    }

    fun reportServiceBinding(result: ConnectionResult) {
        manager.handler.post(BindingRunnable(this, result))
    }

    /** Builds the splash screen view from the attributes read in [readSplashAttributes]. */
    fun showSplashView(listener: ExitAnimationListener) {
        exitListener = listener
        val provider = SplashViewProvider(activity)
        val background = splashBackgroundRes
        val color = splashBackgroundColor
        val view = provider.impl.splashView()
        // A resource id of 0 means the attribute held a plain color, so the color branch is used.
        // With neither value, the window's existing background is reused.
        if (background != null && background != 0) {
            view.setBackgroundResource(background)
        } else if (color != null) {
            view.setBackgroundColor(color)
        } else {
            view.background = activity.window.decorView.background
        }
        val icon = splashIcon
        if (icon != null) {
            val iconView = view.findViewById<ImageView>(R.id.splashscreen_icon_view)!!
            val size: Float
            if (iconHasBackground) {
                val drawable = iconView.context.getDrawable(R.drawable.icon_background)
                // The icon is drawn at two thirds of the theme dimension; for example, a 240 px
                // dimension gives a 160 px icon.
                size = iconView.resources.getDimension(R.dimen.splashscreen_icon_size_with_background) * 0.6666667f
                if (drawable != null) {
                    iconView.background = ScaledIconDrawable(drawable, size)
                }
            } else {
                size = iconView.resources.getDimension(R.dimen.splashscreen_icon_size_no_background) * 0.6666667f
            }
            iconView.setImageDrawable(ScaledIconDrawable(icon, size))
        }
        // The listener gets this bridge and the provider, so later layout passes can reach
        // exitListener and the splash view.
        view.addOnLayoutChangeListener(SplashLayoutListener(this, provider))
    }

    fun applyPostSplashTheme(theme: Resources.Theme, value: TypedValue) {
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, value, true)) {
            val resourceId = value.resourceId
            // A resolved but empty reference (id 0) is skipped rather than passed to setTheme.
            if (resourceId != 0) {
                activity.setTheme(resourceId)
            }
        }
    }

    fun onSignInFailed(result: ConnectionResult) {
        // With no connection stored for apiKey, the failure is silently ignored.
        val connection = manager.connections[apiKey] as ApiConnection?
        if (connection != null) {
            // Throws unless called on the manager handler's thread, which is the thread
            // reportServiceBinding posts to.
            Preconditions.checkHandlerThread(connection.manager.handler)
            val apiClient = connection.client
            // Disconnects before handleFailure, so the failure is handled with the client already
            // closed.
            apiClient.disconnect("onSignInFailed for " + apiClient.javaClass.name + " with " + result)
            connection.handleFailure(result, null)
        }
    }

    suspend fun selectMorePhotos(id: Int) {
        val activityContext = activity

        // Snapshot before asking
        val before = PhotoAccessChecker.getAccessLevel(activityContext)
        // Timing starts just before the prompt, so the elapsed time covers only the permission
        // wait.
        val waitStart = SystemClock.elapsedRealtime()

        PhotoAccessChecker.getRequestUri(activityContext)
        val targets = PhotoAccessChecker.permissionSetFor()
        activityContext.awaitPermissions(targets)

        val after = PhotoAccessChecker.getAccessLevel(activityContext)
        // For example, if awaitPermissions returns after 250 ms this is true; after 900 ms it is
        // false.
        val instant = SystemClock.elapsedRealtime() - waitStart < 400

        // An unchanged, not-full level that came back this quickly means no dialog was shown
        if (after == before && after != AccessLevel.FULL && instant) {
            activityContext.hideErrorView()
        }

        // The page is told the new level whether or not it changed, and the observer is in place
        // before delivery.
        registerObserver()
        channel.send(
            "deliver",
            id,
            JSONObject()
                .put("done", true)
                .put("accessLevel", after.value),
        )
    }

    suspend fun syncPhotos(id: Int, sinceMillis: Long?) {
        val access = requestAccessLevel()
        // Only FULL or LIMITED access proceeds; any other level, including one still undetermined
        // after the prompt, fails the request as "denied".
        if (access != AccessLevel.FULL && access != AccessLevel.LIMITED) {
            channel.fail("denied", id)
            return
        }
        // The observer is registered before the scan starts, on the calling context, not the IO
        // dispatcher.
        registerObserver()
        withContext(Dispatchers.IO) { scanPhotoLocations(this@PhotoPickerBridge, id, sinceMillis, access) }
    }

    suspend fun queryPhotos(id: Int, data: JSONObject) {
        val access = requestAccessLevel()
        if (access != AccessLevel.FULL && access != AccessLevel.LIMITED) {
            channel.fail("denied", id)
            return
        }
        // Missing arrays become empty lists, and empty strings are dropped.
        val ids = data.optJSONArray("ids").toStringList()
        val filenames = data.optJSONArray("filenames").toStringList()
        // An unparseable date is treated as no date filter
        val takenOn =
            if (data.isNull("takenOn")) {
                null
            } else {
                data.optString("takenOn")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            }
        // isNull is checked first so that an absent or JSON-null size, or limit below, becomes
        // null rather than optDouble's NaN or optInt's 0.
        val size = if (data.isNull("size")) null else data.optDouble("size")
        val fit = data.optBoolean("fit", false)
        val limit = if (data.isNull("limit")) null else data.optInt("limit")
        val options = QueryOptions(size, fit, limit)
        withContext(Dispatchers.IO) {
            sendThumbnails(this@PhotoPickerBridge, ids, filenames, takenOn, options, id)
        }
    }

    // Opens the system photo picker and delivers the locations of the picked photos.
    suspend fun pickPhotos(id: Int, selectionLimit: Int) {
        // A second call while a picker is open fails at once and leaves the flag as the first call
        // set it.
        if (pickerOpen) {
            channel.fail("A photo picker is already open", id)
            return
        }

        // Set before the try so the finally block clears it on success, failure and cancellation
        // alike.
        pickerOpen = true
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_MEDIA_LOCATION)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // Remember that the location permission has been asked for.
                val prefs = activity.getSharedPreferences("photo_access", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putBoolean("asked", true)
                editor.apply()
                activity.awaitPermissions(arrayOf(Manifest.permission.ACCESS_MEDIA_LOCATION))
            }

            // The picker must be launched from the main thread, while reading each pick's location
            // runs on IO.
            val picks = withContext(Dispatchers.Main) { activity.pickPhotos(selectionLimit) }
            val locations = withContext(Dispatchers.IO) { picks.map { PhotoLocation.read(activity, it) } }

            // "selected" counts the picks, which equals the number of locations since each pick
            // maps to one entry.
            channel.send(
                "deliver",
                id,
                JSONObject()
                    .put("locations", JSONArray(locations.map { it.toJson() }))
                    .put("selected", picks.size)
                    .put("done", true),
            )
        } catch (e: Exception) {
            // Any exception from permission, picker or location reading ends in the same message
            // to the page.
            Log.w("DipitousPhotos", "Picking photos failed", e)
            channel.fail("Couldn't open your photo library", id)
        } finally {
            pickerOpen = false
        }
    }

    /**
     * Resolves the current [AccessLevel], asking for permission first if it is
     * still [AccessLevel.NOT_DETERMINED].
     */
    suspend fun requestAccessLevel(): AccessLevel {
        val a = activity
        val current = PhotoAccessChecker.getAccessLevel(a)
        // Any level already decided, including denial, is returned without prompting again.
        if (current != AccessLevel.NOT_DETERMINED) return current

        // First run: trigger the permission prompt, then re-check to see what
        // the user actually granted.
        PhotoAccessChecker.getRequestUri(a)
        val permissions = PhotoAccessChecker.permissionSetFor()
        a.awaitPermissions(permissions)
        return PhotoAccessChecker.getAccessLevel(a)
    }
}

/** The non-empty strings of a JSON array; an empty list if the array is absent. */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    // Example: ["a", "", "b"] gives ["a", "b"].
    return (0 until length()).mapNotNull { optString(it).ifEmpty { null } }
}
