/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

/** A view or folder of a database */
public interface View extends Base {

  String getName() throws NotesException;

  boolean isFolder() throws NotesException;
}
