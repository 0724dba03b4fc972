package Forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Syncronization.Settings;

import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static testsupport.Dialogs.field;

class SettingsDialogTest {

  /** Sets the config home to a new folder holding the settings a first OK needs */
  static Settings prepareHome() throws Exception {
    File home = Files.createTempDirectory("mailbridge").toFile();
    System.setProperty(Settings.HOME_PROPERTY, home.getAbsolutePath());
    Settings settings = new Settings();
    settings.setGoogleEmail("jdoe@example.com");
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
    SwingUtilities.invokeAndWait(() -> {
      try {
        SettingsDialog dialog = new SettingsDialog(null);
        ((JSpinner) field(dialog, "daysSpinner")).setValue(45);
        ((AbstractButton) field(dialog, "autoSyncBox")).setSelected(true);
        ((AbstractButton) field(dialog, "okButton")).doClick();
        assertFalse(dialog.isDisplayable());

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
    assertTrue(stored.isSyncAll(), "a longer period asks for a full sync");
  }

  @Test
  void okWithTheSameTargetFolderAsksForNoFullSync() throws Exception {
    Settings settings = prepareHome();
    settings.setGoogleFolders(new String[] { "Sent Mail|[Gmail]/Sent Mail" });
    settings.setTargetFolder("[Gmail]/Sent Mail");
    settings.save();
    SwingUtilities.invokeAndWait(() -> ((AbstractButton) field(new SettingsDialog(null), "okButton")).doClick());
    assertEquals("[Gmail]/Sent Mail", new Settings().getTargetFolder());
    assertFalse(new Settings().isSyncAll());
  }
}
