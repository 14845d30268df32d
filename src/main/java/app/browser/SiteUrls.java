package app.browser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/** URL policy for the site's web loads and downloads. */
public abstract class SiteUrls {
  public static final String baseUrl;

  public static final URI baseUri;

  public static final Set allowedHosts;

  public static final Set<String> allowedOrigins;

  /**
   * A null URL, a URL that fails to parse, or one with no host all give false. The host is
   * lower-cased with the ROOT locale so that letter case never affects the match.
   */
  public static boolean isAllowedHost(String url) {
    if (url != null) {
      Object b;
      try {
        b = new URI(url).getHost();
      } catch (Throwable th) {
        b = ResultKt.createFailure(th);
      }
      String string = (String) (b instanceof Result.Failure ? null : b);
      if (string != null) {
        String lowerCase = string.toLowerCase(Locale.ROOT);
        return allowedHosts.contains(lowerCase);
      }
    }
    return false;
  }

  /**
   * Each ';'-separated part of the cookie string is checked on its own; the first match returns
   * true.
   */
  public static boolean hasSessionCookie(String str) {
    List parts = StringsKt.split(str == null ? "" : str, new char[]{';'}, false, 0);
    if (!parts.isEmpty()) {
      for (String part : (List<String>) parts) {
        String name = StringsKt.trim((CharSequence) StringsKt.substringBefore(part, '=', part)).toString().toLowerCase(Locale.ROOT);
        if (StringsKt.contains(name, "session", false) && StringsKt.contains(part, '=', false) && !StringsKt.isBlank(StringsKt.substringAfter(part, '=', part))) {
          return true;
        }
      }
    }
    return false;
  }

  /** Maps a dipitous:// URL onto the base URL; returns null for any other URL. */
  public static String translateSchemeUrl(String url) {
    if (!StringsKt.regionMatches(url, 0, "dipitous://", 0, 11, true)) {
      return null;
    }
    String substring = url.substring(11);
    char[] trimStart = new char[1];
    int i = 0;
    trimStart[0] = '/';
    int length = substring.length();
    CharSequence sequence;
    while (true) {
      if (i >= length) {
        sequence = "";
        break;
      }
      if (!ArraysKt.contains(trimStart, substring.charAt(i))) {
        sequence = substring.subSequence(i, substring.length());
        break;
      }
      i++;
    }
    String obj = sequence.toString();
    return baseUrl + "/" + obj;
  }

  static {
    try {
      // Base URL with trailing slashes removed.
      char[] trimEnd = {'/'};
      int end = 19;
      CharSequence sequence;
      while (true) {
        int previous = end - 1;
        if (!ArraysKt.contains(trimEnd, "https://site.example".charAt(end))) {
          sequence = "https://site.example".subSequence(0, end + 1);
          break;
        }
        // If every character were '/', the walk would run off the start and the result would be
        // empty.
        if (previous < 0) {
          sequence = "";
          break;
        }
        end = previous;
      }
      baseUrl = sequence.toString();
      baseUri = new URI(baseUrl);
      String host = baseUri.getHost();
      Set hosts;
      if (host != null) {
        String[] names = new String[2];
        String lowerHost = host.toLowerCase(Locale.ROOT);
        names[0] = lowerHost;
        names[1] = "www.".concat(lowerHost);
        hosts = SetsKt.setOf(names);
      } else {
        hosts = SetsKt.emptySet();
      }
      allowedHosts = hosts;
      ArrayList origins = new ArrayList<>(allowedHosts.size());
      for (String str : (Set<String>) allowedHosts) {
        URI uri = baseUri;
        String str2 = uri.getPort() != -1 ? ":" + uri.getPort() : "";
        origins.add(uri.getScheme() + "://" + str + str2);
      }
      allowedOrigins = CollectionsKt.toSet(origins);
    } catch (Throwable th) {
      // rethrow throws the original throwable unchanged, so any failure here fails initialization
      // of this class.
      throw rethrow(th);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
