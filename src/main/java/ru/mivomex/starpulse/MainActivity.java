/*
 * Shows the game page in a full-screen WebView and connects it to the device through a PulseNative
 * bridge. Pages load only through SkyAssets, which serves them from the bundled assets. The
 * activity lifecycle turns vibration on when the screen resumes and off when it pauses. When the
 * activity is destroyed, the bridge is closed first, then the WebView is detached and destroyed.
 */
package ru.mivomex.starpulse;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** Экран игры: WebView со страницей из ресурсов приложения. */
public final class MainActivity extends Activity {
  private WebView board;
  private PulseNative bridge;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(getColor(R.color.night));
    // From API 30 the window draws edge to edge, so the root pads itself by the system bar, cutout
    // and keyboard insets and consumes them, keeping the WebView inside the visible area.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets safe =
            insets.getInsets(WindowInsets.Type.systemBars() |
                WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return WindowInsets.CONSUMED;
      });
    }
    setContentView(root);

    board = new WebView(this);
    root.addView(board, FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
    board.setBackgroundColor(getColor(R.color.night));
    WebSettings settings = board.getSettings();
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setDomStorageEnabled(true);
    settings.setJavaScriptEnabled(true);
    board.setWebViewClient(new SkyAssets(getAssets()));
    bridge = new PulseNative(board);
    // The interface is registered before loadUrl so the first page load can already call
    // PulseNative.
    board.addJavascriptInterface(bridge, "PulseNative");
    board.loadUrl(SkyAssets.START);
  }

  @Override
  protected void onResume() {
    super.onResume();
    board.onResume();
    bridge.enableTouch(true);
  }

  @Override
  protected void onPause() {
    // Vibration is switched off before the WebView pauses, which also cancels one that is still
    // running.
    bridge.enableTouch(false);
    board.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Closing the bridge first drops its queued replies and stops its worker, so no script reaches
    // a WebView that is being removed and destroyed.
    bridge.close();
    board.removeJavascriptInterface("PulseNative");
    ((FrameLayout) board.getParent()).removeView(board);
    board.destroy();
    super.onDestroy();
  }
}
