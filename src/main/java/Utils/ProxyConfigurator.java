package Utils;

import Syncronization.Settings;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Sends the program's HTTP traffic to an address through the proxy of the Network page: its
 * server and port, or, where the operating system keeps proxy settings (Windows), those. The
 * proxy's challenge is answered with the page's user and password.
 */
public final class ProxyConfigurator {

  private static Logger LOG = Logger.getLogger("mainlogger");

  /** The selector in place before any configuration; used for the other addresses */
  private static final ProxySelector SYSTEM_SELECTOR = ProxySelector.getDefault();

  private static volatile Settings proxySettings = null;

  private ProxyConfigurator() {
  }

  /** Routes requests to the address's host and port through the proxy when "Use proxy" is on */
  public static synchronized void configure(Settings settings, String url) {
    proxySettings = settings;
    URI target = URI.create(url.contains("/") ? url : url + "/");
    boolean useProxy = settings.isProxyEnabled();
    if (useProxy && settings.isSystemProxy()) {
      System.setProperty("java.net.useSystemProxies", "true");
    }
    // Basic authentication is off for HTTPS tunnels unless allowed.
    System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
    ProxySelector.setDefault(new ProxySelector() {
      @Override
      public List<Proxy> select(URI uri) {
        boolean sameTarget = uri.getHost() != null && uri.getHost().equalsIgnoreCase(target.getHost()) && port(uri) == port(target);
        if (!useProxy || !sameTarget || (settings.isSystemProxy() && SYSTEM_SELECTOR != null)) {
          return SYSTEM_SELECTOR == null ? Collections.singletonList(Proxy.NO_PROXY) : SYSTEM_SELECTOR.select(uri);
        }
        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.getProxyHost(), settings.getProxyPort())));
      }

      @Override
      public void connectFailed(URI uri, SocketAddress address, IOException e) {
        LOG.warn("Can't connect to proxy " + address + " for " + uri + ": " + CommonUtils.getErrorMessage(e));
      }
    });
    LOG.debug("Proxy for " + url + ": " + (!useProxy ? "none" : settings.isSystemProxy() ? "system"
        : settings.getProxyHost() + ":" + settings.getProxyPort()));
  }

  private static int port(URI uri) {
    return uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }

  /** Answers the proxy's challenge with the user and password of the Network page */
  public static void authenticate() {
    Settings settings = proxySettings;
    if (settings == null || !settings.isProxyAuthEnabled()) {
      return;
    }
    Authenticator.setDefault(new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        return getRequestorType() == RequestorType.PROXY
            ? new PasswordAuthentication(settings.getProxyUser(), settings.getProxyPassword().toCharArray()) : null;
      }
    });
  }

  /** Logs where a connection went and why it failed */
  public static void handleConnectFailure(HttpURLConnection conn) {
    Settings settings = proxySettings;
    LOG.warn("Can't connect to " + conn.getURL() + (settings != null && settings.isProxyEnabled()
        ? " through proxy " + (settings.isSystemProxy() ? "of the system" : settings.getProxyHost() + ":" + settings.getProxyPort())
        : " directly") + ".");
  }
}
