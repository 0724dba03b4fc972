/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

/** Prepares a thread for Notes calls and ends that again; the stand-in counts the calls only */
public final class NotesThread {

  private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

  private NotesThread() {
  }

  public static void sinitThread() {
    DEPTH.set(DEPTH.get() + 1);
  }

  public static void stermThread() {
    DEPTH.set(Math.max(0, DEPTH.get() - 1));
  }
}
