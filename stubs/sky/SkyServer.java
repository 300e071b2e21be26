/*
 * Stand-in for the StarPulse sky server (BuildConfig.ORIGIN + CREATE), which can't be had here.
 * It answers POST /api/v1/sky over HTTPS on port 443 of the loopback address with a sky computed
 * from the prompt and, when given, the previous sky; a body it can't read gets 400. Its
 * self-signed certificate for starpulse.example is made by keytool at the first start.
 */
package sky;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SkyServer {
  public static final Path KEYSTORE = Path.of("target/sky.p12");
  private static final char[] PASSWORD = "starpulse".toCharArray();
  private static final String[] SHAPES = {"Crown", "Bow", "River", "Lantern", "Wing", "Gate"};

  public static HttpsServer start() throws Exception {
    if (!Files.exists(KEYSTORE)) {
      Files.createDirectories(KEYSTORE.getParent());
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
          "-genkeypair", "-keystore", KEYSTORE.toString(), "-storepass", new String(PASSWORD),
          "-alias", "sky", "-keyalg", "RSA", "-validity", "3650", "-dname",
          "CN=starpulse.example", "-ext", "SAN=dns:starpulse.example").inheritIO().start();
      if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(KEYSTORE.toFile())) {
      store.load(in, PASSWORD);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
    keys.init(store, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server =
        HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/v1/sky", SkyServer::answer);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("sky server on https://starpulse.example/api/v1/sky");
  }

  private static void answer(HttpExchange exchange) throws IOException {
    int status = 200;
    String body;
    try (InputStream in = exchange.getRequestBody()) {
      body = sky(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)))
          .toString();
    } catch (JSONException | RuntimeException unreadable) {
      status = 400;
      body = "{}";
    }
    if (!"POST".equals(exchange.getRequestMethod())) status = 405;
    byte[] data = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, data.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(data);
    }
  }

  /** Draws 3 to 12 stars from a digest of the request; a follow-up starts at the last star. */
  public static JSONObject sky(JSONObject request) throws JSONException {
    String prompt = request.getString("prompt").trim();
    JSONObject previous = request.isNull("previous") ? null : request.getJSONObject("previous");
    byte[] seed = digest(prompt + (previous == null ? "" : previous.toString()));
    int count = 3 + (seed[0] & 0xff) % 10;
    JSONArray points = new JSONArray();
    if (previous != null) {
      JSONArray last = previous.getJSONArray("points");
      points.put(last.getJSONArray(last.length() - 1));
    }
    for (int i = points.length(); i < count; i++) {
      points.put(new JSONArray().put(unit(seed[2 * i + 1])).put(unit(seed[2 * i + 2])));
    }
    String word = "";
    for (String part : prompt.split("\\s+")) if (part.length() > word.length()) word = part;
    if (word.length() > 40) word = word.substring(0, 40);
    String name = Character.toUpperCase(word.charAt(0)) + word.substring(1) + " " +
        SHAPES[(seed[30] & 0xff) % SHAPES.length];
    boolean closed = (seed[31] & 1) == 1;
    String ending = count + " stars " + (closed ? "close into a ring" : "trail off into the dark") +
        (previous == null ? "." : ", rising after " + previous.getString("name") + ".");
    return new JSONObject().put("name", name).put("closed", closed).put("ending", ending)
        .put("points", points);
  }

  private static double unit(byte value) {
    return Math.round((value & 0xff) / 255.0 * 1000) / 1000.0;
  }

  private static byte[] digest(String text) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
