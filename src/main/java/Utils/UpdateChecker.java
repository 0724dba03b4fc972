package Utils;

import Syncronization.Settings;

import java.awt.Component;

/**
 * Asks the update server for the latest version.
 */
public final class UpdateChecker {

  private UpdateChecker() {
  }

  public static boolean checkForUpdate(Component parent, boolean interactive, Settings withProxy, Settings settings) {
    throw new UnsupportedOperationException("[licence] UpdateChecker");
  }
}
