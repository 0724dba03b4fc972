/*
 * Picks the operating system value of the settings from the lowercased os.name property.
 */
package Contacts;

import Syncronization.Settings;

/**
 * The operating system the program runs on.
 */
public final class SystemInfo {

  private SystemInfo() {
  }

  public static Settings.CurrentOS.System getCurrentSystem() {
    String name = System.getProperty("os.name", "").toLowerCase();
    if (name.startsWith("windows")) {
      return Settings.CurrentOS.System.WINDOWS;
    }
    if (name.startsWith("mac")) {
      return Settings.CurrentOS.System.MAC;
    }
    // Names containing "nux" or "nix" are Linux; any other name, or a missing property, is OTHER.
    return name.contains("nux") || name.contains("nix") ? Settings.CurrentOS.System.LINUX : Settings.CurrentOS.System.OTHER;
  }
}
