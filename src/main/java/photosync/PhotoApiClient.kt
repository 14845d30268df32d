package photosync

import android.webkit.CookieManager
import app.browser.SiteUrls
import http.HttpTransport
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The slice of the web API that photo sync needs. Keeps the session cookies
 * parsed from a cookie header and the CSRF token fetched with the sync status.
 */
internal class PhotoApiClient(cookieHeader: String) {
    /**
     * One transport shared by every client instance.
     */
    companion object {
        private val client = HttpTransport()

        /** A client with the base URL's cookies when they hold a session cookie, else null. */
        fun forSignedInUser(): PhotoApiClient? {
            val cookieHeader = CookieManager.getInstance().getCookie(ApiRequest.baseUrl)
            return if (SiteUrls.hasSessionCookie(cookieHeader)) PhotoApiClient(cookieHeader) else null
        }
    }

    val cookies = mutableMapOf<String, String>()
    var csrfToken: String? = null

    init {
        // "name=value; name2=value2" pairs; entries without '=' or with an empty name are skipped
        for (pair in cookieHeader.split(';')) {
            val key = pair.substringBefore('=').trim()
            // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c".
            if (key.isNotEmpty() && '=' in pair) cookies[key] = pair.substringAfter('=').trim()
        }
    }

    /** The CSRF token and current state; null when the response carries no JSON. */
    suspend fun fetchSyncStatus(): PhotoAccessStatus? {
        val data = request("GET", "/data-sources/photo-sync", null) ?: return null
        // An empty token is stored as null, so [post] refuses to send until a later fetch returns
        // one.
        csrfToken = data.optString("csrf_token").takeIf { it.isNotEmpty() }
        return PhotoAccessStatus(
            syncEnabled = data.optBoolean("enabled", false),
            fullRescan = data.optBoolean("resume", false),
            watermark = data.optString("since").takeIf { it.isNotEmpty() },
            accessLevel = data.optString("access_level").takeIf { it.isNotEmpty() },
        )
    }

    /** POST to an authenticated endpoint; fails when no CSRF token has been fetched. */
    suspend fun post(path: String, dataBody: JSONObject): JSONObject {
        if (csrfToken == null) throw HttpException("no CSRF token")
        // A redirect or a non-JSON success gives null here and is treated as signed out.
        return request("POST", path, dataBody) ?: throw SignedOutException("signed out")
    }

    /** Send photo locations to be imported; returns how many were imported. */
    suspend fun importPhotos(locations: List<PhotoLocation>, scan: Map<String, Boolean>?): Int {
        val body = JSONObject().put(
            "locations",
            JSONArray(locations.map { it.toJson() }),
        )
        if (scan != null) body.put("scan", JSONObject(scan as Map<*, *>))
        return post("/life_events/import_photos", body).optInt("imported", 0)
    }

    suspend fun request(method: String, path: String, body: JSONObject?): JSONObject? {
        val response = requestWithRetry(method, path, body)
        return when (response.status) {
            in 200..299 -> {
                val ct = response.contentType.orEmpty()
                // A 2xx without a JSON content type yields null instead of failing.
                if (ct.contains("json").not()) null
                else runCatching { JSONObject(response.body) }.getOrElse { throw HttpException("malformed response") }
            }
            in 300..399 -> null
            else -> throw HttpException("HTTP ${response.status}")
        }
    }

    /**
     * Retries network failures (IOException) up to twice with a growing delay.
     * HTTP error statuses come back as [HttpResponse] and are never retried here.
     */
    suspend fun requestWithRetry(
        method: String,
        path: String,
        body: JSONObject?,
    ): HttpResponse {
        var attempt = 0
        while (true) {
            try {
                // Each attempt runs on the IO dispatcher and builds a fresh request from the
                // current cookies and CSRF token.
                return withContext(Dispatchers.IO) {
                    ApiRequest(client, cookies, method, path, body, csrfToken).perform()
                }
            } catch (e: java.io.IOException) {
                // Three attempts in total, waiting 2 s and then 4 s; non-IO exceptions propagate
                // at once.
                if (attempt >= 2) throw e
                attempt++
                delay(2000L * attempt)
            }
        }
    }
}
