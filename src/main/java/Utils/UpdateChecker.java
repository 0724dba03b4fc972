package Utils;

import Forms.AppInfo;

import Syncronization.Settings;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Asks the update server for the latest version (a properties text: version and url), through the
 * proxy of the Network page, and tells the person whether a newer one is out.
 */
public final class UpdateChecker {

  private static Logger LOG = Logger.getLogger("mainlogger");

  private UpdateChecker() {
  }

  /**
   * @param interactive Answer in message boxes; else the log tells of a newer version only
   * @param withProxy The settings whose proxy to use
   * @param settings The settings that keep the time of the check
   * @return true when the server answered
   */
  public static boolean checkForUpdate(Component parent, boolean interactive, Settings withProxy, Settings settings) throws IOException {
    ProxyConfigurator.configure(withProxy, withProxy.getUpdateUrl());
    ProxyConfigurator.authenticate();
    HttpURLConnection conn = (HttpURLConnection) new URL(withProxy.getUpdateUrl()).openConnection();
    conn.setConnectTimeout(30000);
    conn.setReadTimeout(30000);
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException("Can't check for updates: " + conn.getResponseMessage() + " (" + conn.getResponseCode() + ")");
    }
    Properties latest = new Properties();
    try (InputStream in = conn.getInputStream()) {
      latest.load(new StringReader(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
    }
    String version = latest.getProperty("version", "").trim();
    settings.setLastUpdateCheck(new Date());
    settings.save();

    String message;
    if (compareVersions(version, AppInfo.VERSION) > 0) {
      message = "A newer version of " + AppInfo.NAME + " is available: " + version + ".\nDownload it from " + latest.getProperty("url", "") + ".";
      LOG.info(message.replace("\n", " "));
    }
    else {
      message = "You have the latest version of " + AppInfo.NAME + " (" + AppInfo.VERSION + ").";
      LOG.debug(message);
    }
    if (interactive) {
      JOptionPane.showMessageDialog(parent, message, "Check for Update", JOptionPane.INFORMATION_MESSAGE);
    }
    return true;
  }

  /** Compares versions such as 1.10.2 and 1.9 part by part, as numbers; missing parts are 0 */
  static int compareVersions(String first, String second) {
    String[] a = first.split("\\.");
    String[] b = second.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int x = i < a.length ? parse(a[i]) : 0;
      int y = i < b.length ? parse(b[i]) : 0;
      if (x != y) {
        return Integer.compare(x, y);
      }
    }
    return 0;
  }

  private static int parse(String part) {
    String digits = part.replaceAll("\\D.*$", "");
    return digits.isEmpty() ? 0 : Integer.parseInt(digits);
  }
}
