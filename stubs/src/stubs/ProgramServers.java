/*
 * Stand-ins for the outside services the program talks to, which these machines can't reach:
 * Google's sign-in, Gmail over IMAP (GreenMail), Google Contacts, and the program's own mail web
 * service, update server and licence server. Not part of the product.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

/**
 * The program's update server, which offers the latest version (a properties text), and its
 * licence server, which refuses every key.
 */
public final class ProgramServers {

  public static final String UPDATE_PATH = "/update/latest.properties";
  public static final String LICENSE_PATH = "/license/activate";

  /** The version offered as the latest */
  public volatile String latestVersion = System.getProperty("latestVersion", "1.0.0");

  void register(HttpServer http) {
    http.createContext(UPDATE_PATH, exchange -> StandIns.send(exchange, 200, "text/plain",
        "version=" + latestVersion + "\nurl=http://localhost:" + http.getAddress().getPort() + "/download/mailbridge-" + latestVersion + ".zip\n"));
    http.createContext(LICENSE_PATH, exchange -> {
      StandIns.readBody(exchange);
      StandIns.send(exchange, 200, "text/plain", "INVALID");
    });
  }
}
