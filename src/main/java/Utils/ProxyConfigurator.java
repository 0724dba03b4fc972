package Utils;

import Syncronization.Settings;

import java.net.HttpURLConnection;

/**
 * Sends the program's HTTP traffic through the proxy of the Network page.
 */
public final class ProxyConfigurator {

  private ProxyConfigurator() {
  }

  public static void configure(Settings settings, String url) {
    throw new UnsupportedOperationException("[service] ProxyConfigurator");
  }

  public static void authenticate() {
    throw new UnsupportedOperationException("[service] ProxyConfigurator");
  }

  public static void handleConnectFailure(HttpURLConnection conn) {
    throw new UnsupportedOperationException("[service] ProxyConfigurator");
  }
}
