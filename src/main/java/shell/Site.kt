package shell

import app.browser.SiteUrls

/** The site's URL rules, held by [SiteUrls], under the names MainActivity uses. */
object Site {
    val BASE_URL: String get() = SiteUrls.baseUrl

    @Suppress("UNCHECKED_CAST")
    val ORIGIN_RULES: Set<String> get() = SiteUrls.allowedOrigins as Set<String>

    fun isAppUrl(url: String?): Boolean = SiteUrls.isAllowedHost(url)

    fun hasSession(cookieHeader: String?): Boolean = SiteUrls.hasSessionCookie(cookieHeader)

    fun appUrlFor(url: String?): String? = SiteUrls.translateSchemeUrl(url)
}
