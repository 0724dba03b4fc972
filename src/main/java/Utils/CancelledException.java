/*
 * A checked exception that marks a cancelled synchronization, carrying a fixed message.
 */
package Utils;

/**
 * The synchronization was cancelled.
 */
public class CancelledException extends Exception {

  private static final long serialVersionUID = 1L;

  public CancelledException() {
    super("Synchronization cancelled.");
  }
}
