package app.browser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import s7.Failure;

import sets.SetFactory;

import t7.EmptySet;

import util.PhotoAccessChecker;

/** URL policy for the site's web loads and downloads. */
public abstract class SiteUrls {
  public static final String baseUrl;

  public static final URI baseUri;

  public static final Set allowedHosts;

  public static final Set allowedOrigins;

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
        b = PhotoAccessChecker.createFailure(th);
      }
      String string = (String) (b instanceof Failure ? null : b);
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
    List parts = o8.k_2.I0(str == null ? "" : str, new char[]{';'});
    if (!parts.isEmpty()) {
      for (String part : (List<String>) parts) {
        String name = o8.k_2.O0(o8.k_2.M0(part, '=')).toString().toLowerCase(Locale.ROOT);
        if (o8.k_2.z0(name, "session") && o8.k_2.A0(part, '=') && !o8.k_2.E0(o8.k_2.K0(part, '=', part))) {
          return true;
        }
      }
    }
    return false;
  }

  /** Maps an appshell:// URL onto the base URL; returns null for any other URL. */
  public static String translateSchemeUrl(String url) {
    if (!o8.k_2.F0(0, 0, 11, url, "appshell://", true)) {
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
      if (!t7.h_2.Z(trimStart, substring.charAt(i))) {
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
        if (!t7.h_2.Z(trimEnd, "https://site.example".charAt(end))) {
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
        hosts = SetFactory.setOf(names);
      } else {
        hosts = EmptySet.INSTANCE;
      }
      allowedHosts = hosts;
      ArrayList origins = new ArrayList<>(t7.k_2.b0(allowedHosts));
      for (String str : (Set<String>) allowedHosts) {
        URI uri = baseUri;
        String str2 = uri.getPort() != -1 ? androidx.datastore.preferences.protobuf.d_2.h(":", uri.getPort()) : "";
        origins.add(uri.getScheme() + "://" + str + str2);
      }
      allowedOrigins = t7.i.o0(origins);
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
