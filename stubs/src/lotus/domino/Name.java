/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

/** A hierarchical Notes name such as CN=John Doe/O=Acme */
public interface Name extends Base {

  String getAbbreviated() throws NotesException;
}
