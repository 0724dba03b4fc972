/*
 * Runs an action on the Swing event thread while the calling thread polls for newly shown dialogs.
 * Each message box is closed with OK and any other dialog goes to a callback on the event thread.
 */
package testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program's dialogs in tests: runs an action on the event thread and answers the
 * message boxes it opens with OK, handing any other dialog to a callback.
 */
public final class Dialogs {

  private Dialogs() {
  }

  /** The private field of a dialog */
  @SuppressWarnings("unchecked")
  public static <T> T field(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return (T) field.get(owner);
    }
    catch (ReflectiveOperationException e) {
      // Wraps the checked reflection errors so callers need no throws clause.
      throw new IllegalStateException(e);
    }
  }

  public static List<String> answering(Runnable action) throws Exception {
    return answering(action, window -> { });
  }

  /** Runs the action; returns the texts of the message boxes it showed, in order */
  public static List<String> answering(Runnable action, Consumer<Window> otherDialog) throws Exception {
    List<String> messages = new ArrayList<String>();
    IdentityHashMap<Window, Boolean> seen = new IdentityHashMap<Window, Boolean>();
    // A one-element array lets the event-thread lambda set the flag that the polling loop reads.
    boolean[] done = { false };
    SwingUtilities.invokeLater(() -> {
      try {
        action.run();
      }
      finally {
        done[0] = true;
      }
    });
    // Fails after 60 s if the action never returns, listing the messages seen so far.
    long deadline = System.currentTimeMillis() + 60000;
    while (!done[0]) {
      if (System.currentTimeMillis() > deadline) {
        throw new IllegalStateException("The action did not end; messages: " + messages);
      }
      Thread.sleep(50);
      for (Window window : Window.getWindows()) {
        // The identity map answers each dialog once, even while it stays showing until the queued
        // answer closes it.
        if (window instanceof JDialog && window.isShowing() && !seen.containsKey(window)) {
          seen.put(window, true);
          JOptionPane pane = find(window);
          if (pane != null) {
            messages.add(String.valueOf(pane.getMessage()));
            // A modal dialog keeps the event thread dispatching, so this queued answer runs while
            // the action still waits on the box.
            SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
          }
          else {
            SwingUtilities.invokeLater(() -> otherDialog.accept(window));
          }
        }
      }
    }
    return messages;
  }

  /**
   * Searches the component tree depth-first for the first JOptionPane.
   */
  private static JOptionPane find(Component component) {
    if (component instanceof JOptionPane) {
      return (JOptionPane) component;
    }
    if (component instanceof Container) {
      for (Component child : ((Container) component).getComponents()) {
        JOptionPane pane = find(child);
        if (pane != null) {
          return pane;
        }
      }
    }
    return null;
  }
}
