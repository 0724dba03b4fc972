/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.io.InputStream;

/** A file attached to a document */
public interface EmbeddedObject extends Base {

  String getName() throws NotesException;

  int getFileSize() throws NotesException;

  InputStream getInputStream() throws NotesException;
}
