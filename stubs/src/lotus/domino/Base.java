/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

/** Every Notes object can be released */
public interface Base {

  void recycle() throws NotesException;
}
