/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

/** An ordered set of documents, walked from either end */
public interface DocumentCollection extends Base {

  int getCount() throws NotesException;

  Document getFirstDocument() throws NotesException;

  Document getNextDocument() throws NotesException;

  Document getLastDocument() throws NotesException;

  Document getPrevDocument() throws NotesException;
}
