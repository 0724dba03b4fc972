/*
 * Checks three behaviours of the settings dialog. First, OK stores its values and Cancel leaves
 * them untouched. Second, OK decides whether a full sync is requested. Third, the OAuth help
 * dialog keeps its OK button inside its content at every size. prepareHome is shared with
 * NotesPagesTest: it points the config home at a fresh temp folder and saves the minimum settings
 * a first OK accepts. Dialog work runs on the Swing event thread through invokeAndWait, and stored
 * results are read back through a new Settings.
 */
package Forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Forms.dialogs.OAuthDialog;

import Syncronization.Settings;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static testsupport.Dialogs.field;

import testsupport.Dialogs;

class SettingsDialogTest {

  /** Sets the config home to a new folder holding the settings a first OK needs */
  static Settings prepareHome() throws Exception {
    File home = Files.createTempDirectory("mailbridge").toFile();
    // The home property is set before the Settings below is created and saved, so every Settings
    // made later in the test reads and writes this new folder.
    System.setProperty(Settings.HOME_PROPERTY, home.getAbsolutePath());
    Settings settings = new Settings();
    settings.setGoogleEmail("jdoe@example.com");
    // Each entry pairs a display name and a folder name around a bar, and the target folder set
    // next is one of those names.
    settings.setGoogleFolders(new String[] { "Inbox|INBOX", "Notes|Notes" });
    settings.setTargetFolder("Notes");
    settings.setMailServer("Mail01/Acme");
    settings.setMailDatabasePath("mail/jdoe.nsf");
    settings.setNotesPassword("secret");
    settings.save();
    return settings;
  }

  @Test
  void valuesConfirmedWithOkAreStoredAndCancelKeepsThem() throws Exception {
    prepareHome();
    // The whole exchange runs on the event thread. Exceptions thrown inside the Runnable are
    // wrapped unchecked so that the test still fails on them.
    SwingUtilities.invokeAndWait(() -> {
      try {
        SettingsDialog dialog = new SettingsDialog(null);
        ((JSpinner) field(dialog, "daysSpinner")).setValue(45);
        ((AbstractButton) field(dialog, "autoSyncBox")).setSelected(true);
        ((AbstractButton) field(dialog, "okButton")).doClick();
        // A disposed dialog is no longer displayable, which shows that OK closed it.
        assertFalse(dialog.isDisplayable());

        // A second dialog shows 45, proving it reloaded what OK stored. The 7 entered next is
        // cancelled, and the assertions below confirm it was never stored.
        dialog = new SettingsDialog(null);
        assertEquals(45, ((JSpinner) field(dialog, "daysSpinner")).getValue());
        ((JSpinner) field(dialog, "daysSpinner")).setValue(7);
        ((AbstractButton) field(dialog, "cancelButton")).doClick();
      }
      catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });

    Settings stored = new Settings();
    assertEquals(45, stored.getSyncDays());
    assertTrue(stored.isAutoSync());
    // Going from the default period to 45 days makes OK request a full sync.
    assertTrue(stored.isSyncAll(), "a longer period asks for a full sync");
  }

  @Test
  void okWithTheSameTargetFolderAsksForNoFullSync() throws Exception {
    Settings settings = prepareHome();
    // The target folder is an existing name containing brackets and a slash. OK with it unchanged
    // must keep it verbatim and request no full sync.
    settings.setGoogleFolders(new String[] { "Sent Mail|[Gmail]/Sent Mail" });
    settings.setTargetFolder("[Gmail]/Sent Mail");
    settings.save();
    SwingUtilities.invokeAndWait(() -> ((AbstractButton) field(new SettingsDialog(null), "okButton")).doClick());
    assertEquals("[Gmail]/Sent Mail", new Settings().getTargetFolder());
    assertFalse(new Settings().isSyncAll());
  }

  @Test
  void theOAuthHelpShowsItsOkButton() throws Exception {
    prepareHome();
    SettingsDialog[] dialog = new SettingsDialog[1];
    SwingUtilities.invokeAndWait(() -> dialog[0] = new SettingsDialog(null));
    // Every size the help dialog's content is laid out at, as it is: the window system may answer
    // any size given to the window last, so each must hold the OK button
    Set<Dimension> sizes = new LinkedHashSet<Dimension>();
    // On ANCESTOR_RESIZED, getChanged is the component that was resized. Only an OAuthDialog's
    // root pane is recorded, at its size at that moment.
    AWTEventListener recorder = event -> {
      Component changed = ((HierarchyEvent) event).getChanged();
      if (event.getID() == HierarchyEvent.ANCESTOR_RESIZED && changed instanceof JRootPane
          && changed.getParent() instanceof OAuthDialog) {
        sizes.add(changed.getSize());
      }
    };
    Toolkit.getDefaultToolkit().addAWTEventListener(recorder, AWTEvent.HIERARCHY_BOUNDS_EVENT_MASK);
    // A one-element array lets the lambda hand the button's bounds out, because captured locals
    // must be effectively final.
    Rectangle[] ok = new Rectangle[1];
    try {
      Dialogs.answering(() -> ((AbstractButton) field(dialog[0], "oauthHelpButton")).doClick(), window -> {
        JButton button = field(window, "okButton");
        JRootPane shown = ((OAuthDialog) window).getRootPane();
        // The bounds are converted from the button's parent to root pane coordinates so they can
        // be compared with root pane sizes anchored at the origin.
        ok[0] = SwingUtilities.convertRectangle(button.getParent(), button.getBounds(), shown);
        sizes.add(shown.getSize());
        button.doClick();
      });
    }
    finally {
      // The toolkit listener is global, so it is removed in finally to stop it from recording into
      // later tests after a failure.
      Toolkit.getDefaultToolkit().removeAWTEventListener(recorder);
    }
    for (Dimension size : sizes) {
      // new Rectangle(size) starts at 0,0, so the button must lie wholly inside. For example, a
      // 400x300 pane contains a button at 320,260 sized 70x25, whose far corner is at 390,285.
      assertTrue(new Rectangle(size).contains(ok[0]), ok[0] + " lies outside " + size);
    }
  }
}
