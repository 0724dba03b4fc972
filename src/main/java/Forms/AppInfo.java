package Forms;

/**
 * The program's name and version, with the Java runtime and the system it runs on.
 */
public final class AppInfo {

  public static final String NAME = "MailBridge";
  public static final String VERSION = "1.0.0";

  private AppInfo() {
  }

  /** "MailBridge 1.0.0", followed by the Java version and the system when asked */
  public static String describe(boolean withJava, boolean withSystem) {
    StringBuilder sb = new StringBuilder(NAME + " " + VERSION);
    if (withJava) {
      sb.append(", Java ").append(System.getProperty("java.version")).append(" (").append(System.getProperty("java.vendor")).append(")");
    }
    if (withSystem) {
      sb.append(", ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"))
          .append(" ").append(System.getProperty("os.arch"));
    }
    return sb.toString();
  }
}
