/*
 * Base for the program's modal dialogs. One optional linked window follows this dialog's
 * visibility: it hides with the dialog, and it is shown with it only while it is already visible.
 * layOut builds the common content pane, with one component above a right-aligned row of buttons.
 */
package Forms.dialogs;

import Utils.CommonUtils;

import Forms.SettingsDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

public abstract class MainDialog extends JDialog implements WindowLinkable
{

  protected static Logger logger     = Logger.getLogger("mainlogger");
  private Window          linkedWindow = null;
  /**
   * When false, setVisible leaves this dialog as it is but still passes the call on to a visible
   * linked window.
   */
  public boolean          showEnabled  = true;

  public MainDialog(final Window owner, final String title)
  {
    super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
  }

  @Override
  public final void linkWindow(Window winToLink)
  {
    // Replacing one linked window with another hides the old one first, so it is not left showing
    // on its own; relinking the same window changes nothing.
    if (this.linkedWindow != null && this.linkedWindow != winToLink)
    {
      if (this.linkedWindow.isVisible())
        this.linkedWindow.setVisible(false);
    }

    this.linkedWindow = winToLink;
  }

  @Override
  public void setVisible(boolean b)
  {
    try
    {
      if (this.showEnabled)
      {
        if (super.isVisible() != b)
          super.setVisible(b);

        if (b)
        {
          // Toggling always-on-top around toFront raises the dialog above other windows without
          // leaving it pinned there.
          super.setAlwaysOnTop(true);
          super.toFront();
          super.setAlwaysOnTop(false);
          this.requestFocus();
        }
      }

      // The linked window follows only while it is visible, so a hidden linked window stays hidden
      // when this dialog is shown.
      if (this.linkedWindow != null && this.linkedWindow.isVisible())
        this.linkedWindow.setVisible(b);
    }
    catch (Throwable ex)
    {
      MainDialog.logger.warn("Error in MainDialog.setVisible: " + CommonUtils.getErrorMessage(ex));

    }
  }

  /**
   * Lays out a dialog of the program: its icons, the component over a row of buttons on the right,
   * the first button the default one; closing disposes it.
   */
  protected final void layOut(JComponent center, JButton... buttons)
  {
    setIconImages(SettingsDialog.loadAppIcons());
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    for (JButton button : buttons)
      row.add(button);

    JPanel content = new JPanel(new BorderLayout(0, 10));
    content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    content.add(center, BorderLayout.CENTER);
    content.add(row, BorderLayout.SOUTH);
    setContentPane(content);
    // With no buttons, buttons[0] throws ArrayIndexOutOfBoundsException, so callers pass at least
    // one.
    getRootPane().setDefaultButton(buttons[0]);
  }

  public final boolean isLinkedWindowVisible()
  {
    return !(this.linkedWindow == null || !this.linkedWindow.isVisible());
  }

}
