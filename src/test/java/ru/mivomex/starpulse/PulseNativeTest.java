package ru.mivomex.starpulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWebView;

import sky.SkyServer;

@RunWith(RobolectricTestRunner.class)
public class PulseNativeTest {
  private HttpsServer server;
  private ActivityController<MainActivity> controller;
  private ShadowWebView board;
  private PulseNative bridge;

  @Before
  public void launch() throws Exception {
    server = SkyServer.start();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    FrameLayout root = (FrameLayout) controller.get().findViewById(android.R.id.content);
    board = shadowOf((WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0));
    bridge = (PulseNative) board.getJavascriptInterface("PulseNative");
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /** Waits for the next window.pulseReply and returns its id, status and body. */
  private JSONArray reply() throws Exception {
    String last = board.getLastEvaluatedJavascript();
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = board.getLastEvaluatedJavascript();
      if (script != null && !script.equals(last)) {
        assertTrue(script.startsWith("window.pulseReply("));
        return new JSONArray("[" + script.substring(18, script.length() - 1) + "]");
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no reply");
  }

  private JSONArray ask(String id, String body) throws Exception {
    bridge.request(id, body);
    return reply();
  }

  @Test
  public void requestBringsTheServersSkyAndTakesItAsPrevious() throws Exception {
    JSONObject first = new JSONObject().put("prompt", "a fox over the frozen river");
    JSONArray answer = ask("call-1", first.toString());
    assertEquals("call-1", answer.getString(0));
    assertEquals(200, answer.getInt(1));
    JSONObject sky = new JSONObject(answer.getString(2));
    assertEquals(SkyServer.sky(first).toString(), sky.toString());

    JSONObject next = new JSONObject().put("prompt", "an owl").put("previous", sky);
    JSONArray again = ask("call_2", next.toString());
    assertEquals(200, again.getInt(1));
    assertEquals(SkyServer.sky(next).toString(), again.getString(2));
    assertEquals(BuildConfig.REVISION, bridge.version());
  }

  @Test
  public void invalidAndOversizedBodiesAreRefused() throws Exception {
    assertEquals(422, ask("blank", "{\"prompt\":\"  \"}").getInt(1));
    JSONObject previous = new JSONObject().put("name", "Fox Crown").put("closed", true)
        .put("ending", "ends").put("points", new JSONArray("[[0,0],[1,1],[0.5,2]]"));
    assertEquals(422, ask("bad-previous",
        new JSONObject().put("prompt", "owl").put("previous", previous).toString()).getInt(1));
    assertEquals(413, ask("long", "{\"prompt\":\"" + "a".repeat(8200) + "\"}").getInt(1));
    assertEquals(413, ask("wide", "{\"prompt\":\"" + "ж".repeat(5000) + "\"}").getInt(1));
  }

  @Test
  public void oneRequestAtATimeAndOnlyForAValidId() throws Exception {
    bridge.request("bad id", "{\"prompt\":\"owl\"}");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(board.getLastEvaluatedJavascript());
    bridge.request("first", "{\"prompt\":\"owl\"}");
    JSONArray busy = ask("second", "{\"prompt\":\"owl\"}");
    assertEquals("second", busy.getString(0));
    assertEquals(429, busy.getInt(1));
    assertEquals(200, reply().getInt(1));
  }

  @Test
  public void noServerGivesStatusZero() throws Exception {
    server.stop(0);
    assertEquals(0, ask("offline", "{\"prompt\":\"owl\"}").getInt(1));
  }

  @Test
  public void vibratesOnlyWhileResumed() {
    ShadowVibrator motor = shadowOf(controller.get().getSystemService(
        android.os.VibratorManager.class).getDefaultVibrator());
    assertTrue(bridge.vibrate(40));
    assertTrue(motor.isVibrating());
    assertEquals(40, motor.getMilliseconds());
    assertTrue(bridge.vibrate(0));
    assertTrue(motor.isCancelled());
    assertFalse(bridge.vibrate(251));
    assertFalse(bridge.vibrate(-1));
    controller.pause();
    assertFalse(bridge.vibrate(40));
    controller.resume();
    assertTrue(bridge.vibrate(250));
  }
}
