/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Opens sessions on the Notes data folder named by the system property "notes.data". The folder
 * holds user.id (Name, Password), notes.ini (MailServer, MailFile, Directory, NotesProgram,
 * Timezone, DST, DSTLAW, NotesVersion), local databases by their path (names.nsf/) and server
 * databases under servers/COMMON-NAME/PATH/.
 */
public final class NotesFactory {

  /** The system property naming the Notes data folder */
  public static final String DATA_PROPERTY = "notes.data";

  private NotesFactory() {
  }

  /** A session of the ID's user; the password must be the ID's */
  public static Session createSession(String host, String user, String password) throws NotesException {
    String folder = System.getProperty(DATA_PROPERTY);
    if (folder == null || !new File(folder, "user.id").isFile()) {
      throw new NotesException(4000, "Could not open the ID file: no Notes data folder (set " + DATA_PROPERTY + ")");
    }
    File root = new File(folder);
    Properties id = readIni(new File(root, "user.id"));
    if (!id.getProperty("Password", "").equals(password == null ? "" : password)) {
      throw new NotesException(6408, "Wrong Password. (Passwords are case sensitive - be sure to use correct upper and lower case.)");
    }
    return new SessionImpl(root, id.getProperty("Name", ""), readIni(new File(root, "notes.ini")));
  }

  /** key=value lines; [sections] and lines starting with # or ; are skipped */
  static Properties readIni(File file) throws NotesException {
    Properties values = new Properties();
    if (file.isFile()) {
      try {
        for (String line : new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
          int eq = line.indexOf('=');
          if (eq > 0 && !line.startsWith("#") && !line.startsWith(";") && !line.startsWith("[")) {
            values.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
          }
        }
      }
      catch (IOException e) {
        throw new NotesException(4005, "Can't read " + file + ": " + e.getMessage());
      }
    }
    return values;
  }
}
