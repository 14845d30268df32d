package photosync

import app.browser.SiteUrls
import http.HttpTransport
import java.net.URL
import org.json.JSONObject

/**
 * One call to the site's API with the session cookies and, once fetched, the CSRF token in the
 * X-CSRF-Token header.
 */
internal class ApiRequest(
    private val transport: HttpTransport,
    private val cookies: Map<String, String>,
    private val method: String,
    private val path: String,
    private val body: JSONObject?,
    private val csrfToken: String?,
) {
    fun perform(): HttpResponse {
        val headers = mutableMapOf(
            "Cookie" to cookies.entries.joinToString("; ") { "${it.key}=${it.value}" },
            "Accept" to "application/json",
        )
        if (csrfToken != null) headers["X-CSRF-Token"] = csrfToken
        return transport.execute(method, URL(baseUrl + path), headers, body?.toString())
    }

    companion object {
        /**
         * The site's base URL; the system property "photosync.baseUrl" points the client at
         * another server, such as the stand-in on this machine.
         */
        val baseUrl: String
            get() = System.getProperty("photosync.baseUrl") ?: SiteUrls.baseUrl
    }
}
