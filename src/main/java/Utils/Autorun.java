/*
 * Registers or removes a command that runs this program's sync at login. On Windows it adds or
 * deletes a value under the registry's per-user Run key through reg.exe; on every other system it
 * writes or deletes an XDG autostart desktop file. The command repeats the running JVM's
 * executable, options and absolute class path.
 */
package Utils;

import Contacts.SystemInfo;

import Syncronization.Settings;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts the program's sync when the user logs in: an XDG autostart entry on Linux and other
 * Unix desktops, the registry's Run key on Windows.
 */
public final class Autorun {

  /**
   * Used both as the registry value name and as the desktop entry's Name.
   */
  private static final String NAME = "MailBridge";

  private Autorun() {
  }

  /** The command that runs the start's sync with this program's Java, options and class path */
  static String getCommand() {
    StringBuilder sb = new StringBuilder(quote(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
    // Repeats the current JVM options, so the started sync runs with the same memory and system
    // properties.
    for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      sb.append(' ').append(quote(option));
    }
    // Each class path entry is made absolute, so the command works from any working directory.
    sb.append(" -cp ").append(quote(String.join(File.pathSeparator, Arrays.stream(System.getProperty("java.class.path")
        .split(File.pathSeparator)).map(path -> new File(path).getAbsolutePath()).toArray(String[]::new))));
    return sb.append(" Forms.Main sync").toString();
  }

  private static String quote(String arg) {
    // Wraps the text in double quotes and escapes inner quotes with a backslash; for example, a"b
    // becomes "a\"b".
    return "\"" + arg.replace("\"", "\\\"") + "\"";
  }

  /** The XDG autostart entry */
  static File getAutostartFile() {
    String configHome = System.getenv("XDG_CONFIG_HOME");
    // An unset or empty XDG_CONFIG_HOME falls back to ~/.config.
    if (CommonUtils.isEmpty(configHome)) {
      configHome = System.getProperty("user.home") + File.separator + ".config";
    }
    return new File(configHome, "autostart" + File.separator + "mailbridge.desktop");
  }

  public static void setEnabled(boolean enabled) throws IOException, InterruptedException {
    if (SystemInfo.getCurrentSystem() == Settings.CurrentOS.System.WINDOWS) {
      String key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
      // /f overwrites an existing value without a prompt, so enabling twice is harmless.
      Process process = enabled
          ? new ProcessBuilder("reg", "add", key, "/v", NAME, "/t", "REG_SZ", "/d", getCommand(), "/f").start()
          : new ProcessBuilder("reg", "delete", key, "/v", NAME, "/f").start();
      // Blocks until reg.exe exits.
      process.waitFor();
      return;
    }

    File file = getAutostartFile();
    if (enabled) {
      // Creates the autostart folder when it doesn't exist yet.
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), ("[Desktop Entry]\nType=Application\nName=" + NAME + "\nExec=" + getCommand()
          + "\nX-GNOME-Autostart-enabled=true\n").getBytes(StandardCharsets.UTF_8));
    }
    else {
      // Disabling when no entry exists does nothing.
      Files.deleteIfExists(file.toPath());
    }
  }
}
