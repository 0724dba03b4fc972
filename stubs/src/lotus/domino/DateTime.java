/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.util.Date;

/** A Notes date and time */
public interface DateTime extends Base {

  Date toJavaDate() throws NotesException;
}
