package Forms.dialogs;

import java.awt.Window;

/**
 * A window that carries one linked window along when it is shown or hidden.
 */
public interface WindowLinkable {

  /** Links the window; null removes the link */
  void linkWindow(Window winToLink);
}
