/*
 * Modal dialog that shows HTML instructions for setting up an OAuth 2 client, with an OK button
 * that disposes it. It shows the caller's message if that has any text, otherwise a built-in list
 * of steps. A click anywhere in the text opens the given project URL, or a default console
 * address, in the desktop browser. resizeToContent can be called after construction to fit the
 * dialog's height to the wrapped text.
 */
package Forms.dialogs;

import Forms.SettingsDialog;

import Utils.CommonUtils;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public final class OAuthDialog extends MainDialog
{

  private JPanel        rootPanel;
  private JButton       okButton;
  private JTextPane     infoPane;
  private JPanel        infoPanel;
  private String        message;
  private String        projectUrl;

  public OAuthDialog(final Window parent, final String message, String projectUrl)
  {
    // The title given here is replaced by the one set further down.
    super(parent, "Window");
    this.message = message;
    this.projectUrl = projectUrl;
    $$$setupUI$$$();
    // The tree built by $$$setupUI$$$ replaces the content pane, so it has to be built first.
    this.setContentPane(this.rootPanel);
    this.setModal(true);
    this.getRootPane().setDefaultButton(this.okButton);

    this.okButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        onOK();
      }
    });

    this.setIconImages(SettingsDialog.loadAppIcons());
    this.setTitle("OAuth 2");

    // An empty message falls back to the built-in steps. The text is HTML, hence the &quot; and
    // &amp; entities.
    if (!CommonUtils.isEmpty(this.message))
    {
      this.infoPane.setText(this.message);
    }
    else
    {
      this.infoPane
          .setText("    <pre>Google now requires applications like Postwise to use an OAuth 2.0 Client ID \n"
              + "to sign into Google services like Calendar. You can create your own Client ID as follows:\n"
              + "1. Go to <a href=\"https://cloud.google.com/console/project\">https://cloud.google.com/console/project</a>\n"
              + "2. Click Create Project.\n"
              + "3. Set Project Name to something like &quot;Postwise&quot;. You can leave Project ID alone.\n"
              + "4. Click Create.\n"
              + "5. On the left side, click APIs &amp; Auth and select Auth.\n"
              + "6. Turn the Contacts API to ON.\n"
              + "7. On the left side, click Credentials.\n"
              + "8. Click Create New Client ID.\n"
              + "9. Click Installed Application then select Other.\n"
              + "10. Click Create Client ID.\n"
              + "11. Copy and Paste &quot;Client ID&quot; and &quot;Client secret&quot; fields to the corresponding Postwise Setting fields.\n"
              + "12. Click &quot;Check Credentials&quot; button to verify if connection to Google is established.</pre>");
    }
    this.infoPane.setAutoscrolls(false);

    // The listener covers the whole pane, not just the link, so any click opens the browser.
    this.infoPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // An empty project URL is replaced on the first click, and the default is kept in the
        // field afterwards.
        if (CommonUtils.isEmpty(OAuthDialog.this.projectUrl))
          OAuthDialog.this.projectUrl = "https://cloud.google.com/console/project";

        try
        {
          // Browse failures, such as an unsupported desktop or a malformed URI, are only logged.
          Desktop.getDesktop().browse(new URI(OAuthDialog.this.projectUrl));
        }
        catch (Exception ex)
        {
          logger.warn("Can't open link: " + CommonUtils.getErrorMessage(ex));
        }
      }
    });

  }

  protected void onOK()
  {
    this.dispose();
  }

  /**
   * The pane is laid out at the panel's preferred width, and the panel takes the pane's height at
   * that width; one pack then fits the dialog to it. A first pack that measured the pane would size
   * the window twice, and the window system's late answer to the first size could shrink it again.
   */
  public final void resizeToContent()
  {
    // A height of Short.MAX_VALUE leaves the width as the only limit. The text then wraps at the
    // panel's width, and the preferred height that follows is that of the wrapped text.
    this.infoPane.setSize(this.infoPanel.getPreferredSize().width, Short.MAX_VALUE);

    // Fixing the panel's preferred size makes pack use this measured height instead of asking the
    // pane again.
    this.infoPanel.setPreferredSize(new Dimension(this.infoPane.getWidth(), this.infoPane.getPreferredSize().height));
    this.pack();
  }

  // Builds the dialog's component tree.
  private void $$$setupUI$$$()
  {
    // Root grid: row 0 holds the text panel and row 1 the button row, inside a 10-pixel margin.
    rootPanel = new JPanel();
    rootPanel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(panel1,
        new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null));
    // A spacer in the first column of the button row sits to the left of the OK button.
    final Spacer spacer = new Spacer();
    panel1.add(spacer, new GridConstraints(0, 0, 1, 1, 0, 1, 6, 1, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.add(panel2, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    okButton = new JButton();
    okButton.setText("OK");
    panel2.add(okButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null));
    infoPanel = new JPanel();
    infoPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(infoPanel,
        new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    infoPane = new JTextPane();
    // The pane takes the system control color so the text looks like part of the dialog, and it is
    // read-only.
    infoPane.setBackground(SystemColor.control);
    infoPane.setText("<html>\r\n  <head>\r\n\r\n  </head>\r\n  <body>\r\n    <p style=\"margin-top: 0\">\r\n      \r\n    </p>\r\n  </body>\r\n</html>\r\n");
    infoPane.setEditable(false);
    // The HTML content type, set before the constructor sets the text, makes the message and the
    // built-in steps render their links and entities.
    infoPane.setContentType("text/html");
    infoPanel.add(infoPane, new GridConstraints(0, 0, 1, 1, 0, 3, 6, 6, null,
        new Dimension(150, 50), null));
  }

}
