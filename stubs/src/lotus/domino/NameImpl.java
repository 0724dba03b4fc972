/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

/** CN=John Doe/OU=Sales/O=Acme is abbreviated John Doe/Sales/Acme; its common part is John Doe */
final class NameImpl implements Name {

  private final String name;

  NameImpl(String name) {
    this.name = name == null ? "" : name.trim();
  }

  static String abbreviate(String name) {
    return name.replaceAll("(^|/)[A-Za-z]{1,2}=", "$1");
  }

  static String common(String name) {
    String abbreviated = abbreviate(name);
    int slash = abbreviated.indexOf('/');
    return slash < 0 ? abbreviated : abbreviated.substring(0, slash);
  }

  @Override
  public String getAbbreviated() {
    return abbreviate(name);
  }

  @Override
  public void recycle() {
  }
}
