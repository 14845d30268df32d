package links;

import java.util.Set;

import app.browser.SiteUrls;

/** The site's URL rules, held by {@link SiteUrls}, under the names the navigation client uses. */
public final class AppUrls {
  public static final Set internalHosts = SiteUrls.allowedHosts;

  private AppUrls() {}

  public static boolean isInternalUrl(String url) {
    return SiteUrls.isAllowedHost(url);
  }

  public static String resolveCustomScheme(String url) {
    return SiteUrls.translateSchemeUrl(url);
  }
}
