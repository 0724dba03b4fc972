/*
 * Stand-ins for the outside services the program talks to, which these machines can't reach:
 * Google's sign-in, Gmail over IMAP (GreenMail), Google Contacts, and the program's own mail web
 * service, update server and licence server. Not part of the product.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Starts every stand-in on loopback: the HTTP ones share one port, the IMAP one has its own.
 * {@code java -cp ... stubs.StandIns [HTTP-PORT [IMAP-PORT]]} prints the settings that point the
 * program at them; -DlatestVersion=X.Y.Z sets the version the update server offers.
 */
public final class StandIns {

  public final HttpServer http;
  public final SignIn signIn = new SignIn();
  public final GmailImap gmail;
  public final MailService mailService;
  public final ContactsFeeds contacts;
  public final ProgramServers programServers = new ProgramServers();

  private StandIns(HttpServer http, int imapPort) {
    this.http = http;
    this.gmail = new GmailImap(imapPort, signIn);
    this.mailService = new MailService(signIn, gmail);
    this.contacts = new ContactsFeeds(signIn);
  }

  /** Starts the stand-ins; port 0 takes free ports */
  public static StandIns start(int httpPort, int imapPort) throws IOException {
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
    http.setExecutor(Executors.newCachedThreadPool());
    StandIns standIns = new StandIns(http, imapPort);
    standIns.signIn.register(http);
    standIns.mailService.register(http);
    standIns.contacts.register(http);
    standIns.programServers.register(http);
    http.start();
    return standIns;
  }

  public int getHttpPort() {
    return http.getAddress().getPort();
  }

  /** The lines of settings.properties that point the program at these stand-ins */
  public String settingsLines() {
    String base = "http://localhost:" + getHttpPort();
    return "authUrl=" + base + SignIn.AUTH_PATH + "\n" + "tokenUrl=" + base + SignIn.TOKEN_PATH + "\n" + "userInfoUrl=" + base
        + SignIn.USERINFO_PATH + "\n" + "imapHost=localhost\nimapPort=" + gmail.getPort() + "\nimapSsl=false\n"
        + "serviceAddress=localhost:" + getHttpPort() + MailService.PATH + "\nprotocol=http\n" + "contactsUrl=" + base + ContactsFeeds.PATH + "\n" + "updateUrl=" + base + ProgramServers.UPDATE_PATH + "\nlicenseUrl=" + base
        + ProgramServers.LICENSE_PATH + "\n";
  }

  public void stop() {
    http.stop(0);
    gmail.stop();
  }

  public static void main(String[] args) throws Exception {
    StandIns standIns = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780, args.length > 1 ? Integer.parseInt(args[1]) : 3143);
    System.out.println("Stand-ins running. Settings for settings.properties:\n" + standIns.settingsLines());
    Thread.currentThread().join();
  }

  // HTTP helpers of the stand-ins
  // ///////////////////////////////////////////////

  static Map<String, String> parse(String encoded) {
    Map<String, String> values = new HashMap<String, String>();
    for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  static byte[] readBody(HttpExchange exchange) throws IOException {
    try (InputStream in = exchange.getRequestBody()) {
      return in.readAllBytes();
    }
  }

  static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The bearer token of the request, or "" */
  static String bearer(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
  }
}
