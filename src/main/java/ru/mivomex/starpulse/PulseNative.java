/*
 * Lets the page request short vibrations, read the build revision, and send JSON requests to one
 * server endpoint. A request is checked on the calling thread, then validated and posted on a
 * single worker thread. The result always comes back through window.pulseReply on the main thread.
 * The busy flag allows only one request in flight, and the page gets status 429 while another is
 * running. The closed and interactive flags are set by the activity and checked by every entry
 * point.
 */
package ru.mivomex.starpulse;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Мост для страницы: вибрация и по одному запросу к серверу за раз. */
public final class PulseNative {
  private static final String ENDPOINT = BuildConfig.ORIGIN + BuildConfig.CREATE;
  /**
   * The body limit is checked twice: in request it counts characters, and in send it counts UTF-8
   * bytes. A 5000-character Cyrillic body passes the first check but becomes 10000 bytes and gets
   * 413.
   */
  private static final int BODY_LIMIT = 8192;
  private static final int RESPONSE_LIMIT = 65536;

  private final WebView board;
  private final Vibrator motor;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final AtomicBoolean busy = new AtomicBoolean();
  private volatile boolean closed;
  private volatile boolean interactive;
  /**
   * Holds the connection currently in use so that close, running on another thread, can disconnect
   * it.
   */
  private volatile HttpURLConnection active;

  PulseNative(WebView board) {
    this.board = board;
    Context context = board.getContext();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      VibratorManager manager = context.getSystemService(VibratorManager.class);
      motor = manager == null ? null : manager.getDefaultVibrator();
    } else {
      motor = context.getSystemService(Vibrator.class);
    }
  }

  void enableTouch(boolean enabled) {
    interactive = enabled;
    if (!enabled) vibrate(0);
  }

  @JavascriptInterface
  public boolean vibrate(int milliseconds) {
    // A zero duration cancels, durations from 1 to 250 ms vibrate only while interactive, and
    // every other value returns false.
    if (motor == null || !motor.hasVibrator() || closed) return false;
    try {
      if (milliseconds == 0) {
        motor.cancel();
      } else if (milliseconds > 0 && milliseconds <= 250 && interactive) {
        motor.vibrate(VibrationEffect.createOneShot(milliseconds,
            VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        return false;
      }
      return true;
    } catch (SecurityException ignored) {
      return false;
    }
  }

  @JavascriptInterface
  public String version() {
    return BuildConfig.REVISION;
  }

  @JavascriptInterface
  public void request(String callId, String body) {
    // An id that fails this pattern gets no reply at all, because an id is needed to address one.
    if (closed || callId == null || !callId.matches("[A-Za-z0-9_-]{1,80}")) return;
    if (body == null || body.length() > BODY_LIMIT) {
      reply(callId, 413, "{}");
      return;
    }
    if (!busy.compareAndSet(false, true)) {
      reply(callId, 429, "{}");
      return;
    }
    try {
      worker.execute(() -> send(callId, body));
    } catch (RejectedExecutionException ignored) {
      // If the worker is already shut down, busy is cleared so the flag does not stay set.
      busy.set(false);
    }
  }

  /**
   * Accepts a string that is not blank after trimming and has at most limit code points, so an
   * emoji counts as one.
   */
  private static boolean text(Object value, int limit) {
    return value instanceof String text && !text.trim().isEmpty() &&
        text.codePointCount(0, text.length()) <= limit;
  }

  /** Проверяет форму запроса до отправки на сервер. */
  private static boolean valid(JSONObject json) throws JSONException {
    if (!text(json.get("prompt"), BuildConfig.MAX_PROMPT)) return false;
    // The top level must hold prompt plus an optional previous and nothing else. A missing key
    // makes get throw JSONException, which send turns into 422.
    int expected = json.has("previous") ? 2 : 1;
    if (json.length() != expected) return false;
    if (json.isNull("previous")) return true;
    JSONObject previous = json.getJSONObject("previous");
    // The object previous must have exactly four keys. Together with the three checked here and
    // points below, this rules out extra keys.
    if (previous.length() != 4 || !text(previous.get("name"), BuildConfig.MAX_NAME) ||
        !(previous.get("closed") instanceof Boolean) ||
        !text(previous.get("ending"), BuildConfig.MAX_ENDING)) {
      return false;
    }
    JSONArray points = previous.getJSONArray("points");
    if (points.length() < BuildConfig.MIN_STARS || points.length() > BuildConfig.MAX_STARS) {
      return false;
    }
    for (int i = 0; i < points.length(); i++) {
      JSONArray point = points.getJSONArray(i);
      if (point.length() != 2) return false;
      for (int axis = 0; axis < 2; axis++) {
        if (!(point.get(axis) instanceof Number)) return false;
        double number = point.getDouble(axis);
        // Written as negated comparisons so that NaN, which fails both comparisons, is rejected
        // too.
        if (!(number >= 0) || !(number <= 1)) return false;
      }
    }
    return true;
  }

  private void send(String callId, String body) {
    HttpURLConnection connection = null;
    int status = 0;
    String response = "{}";
    byte[] data;
    try {
      data = body.getBytes(StandardCharsets.UTF_8);
      if (data.length > BODY_LIMIT) {
        status = 413;
      } else if (!valid(new JSONObject(body))) {
        status = 422;
      } else {
        connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        active = connection;
        // После закрытия моста ответ странице не отправляется.
        if (closed) return;
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(75000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-Client", "android");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(data.length);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(data);
        }
        status = connection.getResponseCode();
        // Error statuses read the error stream, which can be null. In that case the default empty
        // object is sent back.
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input != null) try (input) {
          response = readBody(input);
        }
      }
    } catch (JSONException ignored) {
      status = 422;
    } catch (IOException | SecurityException ignored) {
      // Status 0 tells the page that the network failed, the response was too large or access was
      // denied. The response stays "{}" because it is assigned only after a complete read.
      status = 0;
    } finally {
      active = null;
      if (connection != null) connection.disconnect();
      // The busy flag is cleared before the reply is posted, so the page may start a new request
      // as soon as the reply arrives.
      busy.set(false);
    }
    reply(callId, status, response);
  }

  private static String readBody(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    int read;
    while ((read = input.read(chunk)) != -1) {
      // Reading stops with an IOException once the total would exceed 65536 bytes, so an oversized
      // response is never returned in part.
      if (output.size() + read > RESPONSE_LIMIT) throw new IOException("Слишком большой ответ");
      output.write(chunk, 0, read);
    }
    return output.toString("UTF-8");
  }

  private void reply(String callId, int status, String body) {
    // JSONObject.quote turns the id and body into JavaScript string literals. The script is posted
    // because the WebView must be driven from the main thread.
    String script = "window.pulseReply(" + JSONObject.quote(callId) + ',' +
        status + ',' + JSONObject.quote(body) + ')';
    ui.post(() -> {
      if (!closed) board.evaluateJavascript(script, null);
    });
  }

  void close() {
    // This must run before closed is set, because vibrate returns early once closed and would skip
    // the cancel.
    enableTouch(false);
    closed = true;
    ui.removeCallbacksAndMessages(null);
    worker.shutdownNow();
    HttpURLConnection connection = active;
    if (connection != null) connection.disconnect();
  }
}
