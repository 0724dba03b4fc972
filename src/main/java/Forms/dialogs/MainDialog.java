package Forms.dialogs;

import Utils.CommonUtils;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;

import org.apache.log4j.Logger;

/**
 * Application-modal dialog that can carry one linked window along when it is shown or hidden.
 */
public abstract class MainDialog extends JDialog implements WindowLinkable
{

  protected static Logger logger     = Logger.getLogger("mainlogger");
  private Window          linkedWindow = null;
  public boolean          showEnabled  = true;

  public MainDialog(final Window owner, final String title)
  {
    super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
  }

  @Override
  public final void linkWindow(Window winToLink)
  {
    // Linking a different window hides the previous one first.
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
          // Toggling always-on-top raises the dialog above other windows without leaving it
          // pinned.
          super.setAlwaysOnTop(true);
          super.toFront();
          super.setAlwaysOnTop(false);
          this.requestFocus();
        }
      }

      // The linked window follows only while it is visible, so showing this dialog never reveals a
      // hidden linked window.
      if (this.linkedWindow != null && this.linkedWindow.isVisible())
        this.linkedWindow.setVisible(b);
    }
    catch (Throwable ex)
    {
      MainDialog.logger.warn("Error in MainDialog.setVisible: " + CommonUtils.getErrorMessage(ex));

    }
  }

  public final boolean isLinkedWindowVisible()
  {
    return !(this.linkedWindow == null || !this.linkedWindow.isVisible());
  }

}
