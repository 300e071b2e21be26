/*
 * Acts as the WebView client that serves the game from bundled assets under a fixed HTTPS host.
 * Only GET requests for matching /web or /shared paths with a known extension are answered from
 * the assets, and they carry a restrictive Content-Security-Policy. Every other request gets an
 * empty 404. Navigation is allowed only in the main frame and only to the start page.
 */
package ru.mivomex.starpulse;

import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class SkyAssets extends WebViewClient {
  static final String START = "https://app.starpulse.local/web/index.html";
  private static final String HOST = "app.starpulse.local";
  /**
   * Each path segment must start with a letter, digit, underscore or hyphen, so "/web/js/app.js"
   * matches while "/web/../x" and dot-prefixed names do not.
   */
  private static final Pattern PATH =
      Pattern.compile("/(web|shared)/([a-zA-Z0-9_-][a-zA-Z0-9._-]*/)*" +
          "[a-zA-Z0-9_-][a-zA-Z0-9._-]*");
  private static final Map<String, String> HEADERS = new HashMap<>();

  static {
    HEADERS.put("Content-Security-Policy",
        "default-src 'self'; connect-src 'self'; script-src 'self'; " +
        "style-src 'self' 'unsafe-inline'; img-src 'self' data:; frame-src 'none'; " +
        "object-src 'none'; base-uri 'none'; form-action 'none'");
    HEADERS.put("X-Content-Type-Options", "nosniff");
    HEADERS.put("Cache-Control", "no-store");
  }

  private final AssetManager assets;

  SkyAssets(AssetManager assets) {
    this.assets = assets;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Returning false lets the load proceed. This happens only for main-frame navigation to START
    // once the fragment is removed, so "index.html#level2" still loads, and everything else is
    // cancelled.
    return !request.isForMainFrame() || !START.equals(request.getUrl().buildUpon()
        .fragment(null).build().toString());
  }

  private static String mimeType(String path) {
    // For a path with no dot, lastIndexOf gives -1, so the whole path is compared, matches no case
    // and yields null.
    return switch (path.substring(path.lastIndexOf('.') + 1)) {
      case "html" -> "text/html";
      case "js", "mjs" -> "text/javascript";
      case "css" -> "text/css";
      case "json" -> "application/json";
      case "svg" -> "image/svg+xml";
      case "png" -> "image/png";
      case "jpg", "jpeg" -> "image/jpeg";
      case "webp" -> "image/webp";
      case "ico" -> "image/x-icon";
      case "woff" -> "font/woff";
      case "woff2" -> "font/woff2";
      case "wav" -> "audio/wav";
      case "ogg" -> "audio/ogg";
      case "mp3" -> "audio/mpeg";
      default -> null;
    };
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    String path = uri.getEncodedPath();
    if ("GET".equals(request.getMethod()) && "https".equals(uri.getScheme()) &&
        HOST.equals(uri.getEncodedAuthority()) && path != null &&
        PATH.matcher(path).matches()) {
      String type = mimeType(path);
      // HTML is served only to the main frame, and the main frame receives only HTML.
      if (type != null && type.equals("text/html") == request.isForMainFrame()) try {
        String encoding = type.startsWith("text/") ? "UTF-8" : null;
        // Dropping the leading slash turns "/web/index.html" into the asset path "web/index.html".
        // A missing asset throws IOException and falls through to the 404.
        return new WebResourceResponse(type, encoding, 200, "OK", HEADERS,
            assets.open(path.substring(1)));
      } catch (IOException ignored) {}
    }
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }
}
