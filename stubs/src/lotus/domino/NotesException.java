/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

/** An error of the Notes API: a numeric id and its text */
public class NotesException extends Exception {

  private static final long serialVersionUID = 1L;

  public int id;
  public String text;

  public NotesException(int id, String text) {
    super(text);
    this.id = id;
    this.text = text;
  }
}
