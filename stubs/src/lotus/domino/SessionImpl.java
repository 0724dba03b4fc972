/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/** A session over the data folder: the user of user.id and the values of notes.ini */
final class SessionImpl implements Session {

  private final File root;
  private final String userName;
  private final Properties ini;

  SessionImpl(File root, String userName, Properties ini) {
    this.root = root;
    this.userName = userName;
    this.ini = ini;
  }

  @Override
  public String getNotesVersion() {
    return ini.getProperty("NotesVersion", "Release 9.0.1");
  }

  @Override
  public String getEnvironmentString(String name, boolean system) {
    return ini.getProperty(name, "");
  }

  @Override
  public void setConvertMime(boolean convert) {
  }

  @Override
  public void setConvertMIME(boolean convert) {
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public String getCommonUserName() {
    return NameImpl.common(userName);
  }

  @Override
  public DateTime createDateTime(Calendar date) {
    return new DateTimeImpl(date.getTime());
  }

  @Override
  public DateTime createDateTime(Date date) {
    return new DateTimeImpl(date);
  }

  @Override
  public Name createName(String name) {
    return new NameImpl(name);
  }

  @Override
  public Database getDatabase(String server, String path) {
    String common = server == null ? "" : NameImpl.common(server);
    File dir = new File(common.isEmpty() ? root : new File(root, "servers" + File.separator + common), path.replace('\\', '/'));
    return dir.isDirectory() ? new DatabaseImpl(dir, server == null ? "" : server, path) : null;
  }

  @Override
  public void recycle() {
  }
}
