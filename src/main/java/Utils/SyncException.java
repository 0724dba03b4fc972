/*
 * A checked exception for a failed synchronization step, with a message and an optional cause.
 */
package Utils;

/**
 * A synchronization step failed.
 */
public class SyncException extends Exception {

  private static final long serialVersionUID = 1L;

  public SyncException(String message) {
    super(message);
  }

  public SyncException(String message, Throwable cause) {
    super(message, cause);
  }
}
