package Utils;

import java.io.File;

import Syncronization.Settings;

/**
 * Folders of the program under the config home.
 */
public final class ConfigHelper {

  private ConfigHelper() {
  }

  /** The folder of that name under the config home, created when missing; ends with a separator */
  public static String getDirectory(String name) {
    File dir = new File(Settings.getConfigHome(), name);
    dir.mkdirs();
    return dir.getAbsolutePath() + File.separator;
  }
}
