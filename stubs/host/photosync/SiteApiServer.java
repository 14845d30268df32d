// Stand-in for the site's API server (SiteUrls.baseUrl, https://site.example), which this machine
// cannot reach: the photo sync endpoints the app's PhotoApiClient calls, with a signed-in session,
// its CSRF token, the sync status, the imported photo locations and the sync reports.
// Run: java -cp <test-classes>:<android-all jar, for org.json> photosync.SiteApiServer [port]
package photosync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteApiServer implements AutoCloseable {
  public static final String SESSION_COOKIE = "_site_session";

  public final String session = UUID.randomUUID().toString();
  public final String csrfToken = UUID.randomUUID().toString();

  // The sync status GET /data-sources/photo-sync returns; since and accessLevel are left out when null.
  public volatile boolean enabled = true;
  public volatile boolean resume;
  public volatile String since;
  public volatile String accessLevel;

  /** Every location imported, in order, and the "scan" object of each import (null when absent). */
  public final List<JSONObject> locations = new CopyOnWriteArrayList<>();
  public final List<JSONObject> scans = new CopyOnWriteArrayList<>();
  /** Bodies of POST /data-sources/photo-sync-report. */
  public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
  /** How many full scans were reported complete. */
  public volatile int completedScans;

  private final HttpServer server;

  public SiteApiServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The cookie a signed-in browser holds, as "name=value". */
  public String sessionCookie() {
    return SESSION_COOKIE + "=" + session;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      route(exchange);
    } catch (JSONException e) {
      // A body that is not the JSON the endpoint takes.
      exchange.sendResponseHeaders(400, -1);
    } finally {
      exchange.close();
    }
  }

  private void route(HttpExchange exchange) throws IOException, JSONException {
    String cookies = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
    if (!List.of(cookies.split(";\\s*")).contains(sessionCookie())) {
      exchange.getResponseHeaders().set("Location", "/session/new");
      exchange.sendResponseHeaders(302, -1);
      return;
    }
    String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    if (route.equals("GET /data-sources/photo-sync")) {
      reply(exchange, 200, new JSONObject().put("csrf_token", csrfToken).put("enabled", enabled)
          .put("resume", resume).put("since", since).put("access_level", accessLevel));
      return;
    }
    if (route.startsWith("POST ") && !csrfToken.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
      reply(exchange, 422, new JSONObject().put("error", "invalid CSRF token"));
      return;
    }
    JSONObject body = route.startsWith("POST ") ? readJson(exchange.getRequestBody()) : null;
    switch (route) {
      case "POST /life_events/import_photos": {
        JSONArray imported = body.getJSONArray("locations");
        for (int i = 0; i < imported.length(); i++) locations.add(imported.getJSONObject(i));
        scans.add(body.optJSONObject("scan"));
        reply(exchange, 200, new JSONObject().put("imported", imported.length()));
        return;
      }
      case "POST /data-sources/photo-sync-complete":
        // A finished full scan: the next sync reads only what is new from today.
        completedScans++;
        resume = false;
        since = LocalDate.now(ZoneOffset.UTC).toString();
        reply(exchange, 200, new JSONObject());
        return;
      case "POST /data-sources/photo-access-level":
        accessLevel = body.getString("access_level");
        reply(exchange, 200, new JSONObject());
        return;
      case "POST /data-sources/photo-sync-report":
        reports.add(body);
        reply(exchange, 200, new JSONObject());
        return;
      default:
        reply(exchange, 404, new JSONObject().put("error", "not found"));
    }
  }

  private static JSONObject readJson(InputStream in) throws IOException, JSONException {
    return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
  }

  private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  public static void main(String[] args) throws IOException {
    SiteApiServer server = new SiteApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Site API stand-in at " + server.baseUrl());
    System.out.println("Session cookie: " + server.sessionCookie());
  }
}
