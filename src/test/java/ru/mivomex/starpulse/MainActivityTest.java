package ru.mivomex.starpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView board;
  private WebViewClient client;

  @Before
  public void launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
    board = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
    client = shadowOf(board).getWebViewClient();
  }

  private static WebResourceRequest request(String url, String method, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private WebResourceResponse fetch(String url, String method, boolean mainFrame) {
    return client.shouldInterceptRequest(board, request(url, method, mainFrame));
  }

  @Test
  public void startShowsThePageOnTheNightColourWithTheBridge() {
    int night = activity.getColor(R.color.night);
    ShadowWebView shadow = shadowOf(board);
    assertEquals(night, ((ColorDrawable) ((FrameLayout) board.getParent()).getBackground())
        .getColor());
    assertEquals(night, shadow.getBackgroundColor());
    assertTrue(shadow.getJavascriptInterface("PulseNative") instanceof PulseNative);
    assertEquals(SkyAssets.START, shadow.getLastLoadedUrl());
    assertTrue(client instanceof SkyAssets);
    assertEquals("StarPulse", activity.getString(R.string.app_name));
  }

  @Test
  public void servesThePageAndItsScriptFromTheAssets() throws IOException {
    WebResourceResponse page = fetch(SkyAssets.START, "GET", true);
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy")
        .contains("script-src 'self'"));
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8)
        .contains("js/app.js"));
    WebResourceResponse script =
        fetch("https://app.starpulse.local/web/js/app.js", "GET", false);
    assertEquals(200, script.getStatusCode());
    assertEquals("text/javascript", script.getMimeType());
  }

  @Test
  public void answersNotFoundOutsideTheAssets() {
    assertEquals(404, fetch("https://evil.example/web/index.html", "GET", true).getStatusCode());
    assertEquals(404, fetch(SkyAssets.START, "POST", true).getStatusCode());
    assertEquals(404, fetch("https://app.starpulse.local/web/../x", "GET", true).getStatusCode());
    assertEquals(404, fetch(SkyAssets.START, "GET", false).getStatusCode());
    assertEquals(404, fetch("https://app.starpulse.local/web/js/none.js", "GET", false)
        .getStatusCode());
  }

  @Test
  public void navigatesOnlyToTheStartPageInTheMainFrame() {
    assertFalse(client.shouldOverrideUrlLoading(board, request(SkyAssets.START, "GET", true)));
    assertFalse(client.shouldOverrideUrlLoading(board,
        request(SkyAssets.START + "#level2", "GET", true)));
    assertTrue(client.shouldOverrideUrlLoading(board, request(SkyAssets.START, "GET", false)));
    assertTrue(client.shouldOverrideUrlLoading(board,
        request("https://app.starpulse.local/web/other.html", "GET", true)));
  }
}
