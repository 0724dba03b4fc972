/*
 * Checks the licence and about pages of SettingsDialog: the trial countdown, product key
 * activation, update checks against the version the program servers report, the about window and
 * the autorun box. Each test starts StandIns, writes settings for one Notes mail database and
 * builds the dialog on the event thread. Dialogs.answering performs a click and returns the
 * message texts shown, optionally handing an opened window to a callback.
 */
package Forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Dialogs.field;

import Syncronization.Settings;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandIns;
import testsupport.Dialogs;
import testsupport.NotesData;
import testsupport.StandInHome;

class LicencePagesTest {

  private StandIns standIns;
  private SettingsDialog dialog;

  @BeforeEach
  void setUp() throws Exception {
    standIns = StandIns.start(0, 0);
    new NotesData();
    StandInHome.create(standIns, "googleEmail=jdoe@example.com", "mailServer=Mail01/Acme", "mailDatabasePath=mail/jdoe.nsf");
    SwingUtilities.invokeAndWait(() -> dialog = new SettingsDialog(null));
  }

  @AfterEach
  void tearDown() {
    standIns.stop();
  }

  private void click(String button) {
    ((AbstractButton) field(dialog, button)).doClick();
  }

  private void setText(String name, String text) throws Exception {
    SwingUtilities.invokeAndWait(() -> ((JTextComponent) field(dialog, name)).setText(text));
  }

  @Test
  void activationStartsInTheTrialAndTheLicenceServerRefusesTheKey() throws Exception {
    // No sync has run yet, and the label shows the full 30-day trial.
    assertEquals("Trial period will expire in 30 days.", ((JLabel) field(dialog, "activationDescriptionLabel")).getText());
    setText("productKeyField", "ABCDE-12345");
    // A key of two groups is too short, so the button stays disabled.
    assertFalse(((AbstractButton) field(dialog, "activateButton")).isEnabled());
    setText("productKeyField", "ABCDE-12345-FGHIJ-67890-KLMNO");
    // Five groups of five enable the button, but activation first asks for the Notes password.
    assertEquals(Arrays.asList("Enter and validate IBM Notes password."), Dialogs.answering(() -> click("activateButton")));

    Dialogs.answering(() -> click("verifyPasswordButton"));
    // Once the password is verified, the activation code is four dash-separated groups of five
    // hexadecimal characters.
    assertTrue(((JTextComponent) field(dialog, "activationCodeField")).getText().matches("[0-9A-F]{5}(-[0-9A-F]{5}){3}"));
    setText("productKeyField", "ABCDE-12345-FGHIJ-67890-KLMNO");
    // The licence server refuses the key, and the saved settings stay unregistered.
    assertEquals(Arrays.asList("Wrong product key!"), Dialogs.answering(() -> click("activateButton")));
    assertFalse(new Settings().isRegistered());
  }

  @Test
  void checkForUpdateTellsOfANewerVersionOrOfNone() throws Exception {
    // A reported version of 1.2.0 must be taken as newer than the running one.
    standIns.programServers.latestVersion = "1.2.0";
    List<String> newer = Dialogs.answering(() -> click("checkUpdateButton"));
    assertTrue(newer.get(0).startsWith("A newer version of MailBridge is available: 1.2.0."), newer.toString());
    // Reporting the running version gives the up-to-date message.
    standIns.programServers.latestVersion = AppInfo.VERSION;
    assertEquals(Arrays.asList("You have the latest version of MailBridge (" + AppInfo.VERSION + ")."),
        Dialogs.answering(() -> click("checkUpdateButton")));
    // The last check date is today's, in the locale's medium date style (DateFormat.MEDIUM is 2).
    assertEquals(SimpleDateFormat.getDateInstance(2).format(new Date()), ((JLabel) field(dialog, "lastCheckedLabel")).getText());
  }

  @Test
  void aboutShowsTheVersionAndAutorunFollowsTheBox() throws Exception {
    List<String> about = new ArrayList<String>();
    Dialogs.answering(() -> click("aboutButton"), window -> {
      // The about window's labels are read from the first panel of its content pane, then the
      // window is disposed.
      for (Component label : ((JPanel) ((JPanel) ((JDialog) window).getContentPane()).getComponent(0)).getComponents()) {
        about.add(((JLabel) label).getText());
      }
      ((JDialog) window).dispose();
    });
    // Labels 0, 2 and 3 are compared; label 1 is skipped.
    assertEquals(Arrays.asList("MailBridge " + AppInfo.VERSION, "Trial period will expire in 30 days.", "Last mail sync: never"),
        Arrays.asList(about.get(0), about.get(2), about.get(3)));

    String oldHome = System.getProperty("user.home");
    // user.home points at a temporary directory so the autostart entry lands there; the finally
    // block puts the old value back.
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    try {
      String xdg = System.getenv("XDG_CONFIG_HOME");
      // The entry goes under XDG_CONFIG_HOME when that is set and non-empty, otherwise under the
      // home's .config.
      File entry = new File(xdg != null && !xdg.isEmpty() ? xdg : System.getProperty("user.home") + "/.config", "autostart/mailbridge.desktop");
      ((AbstractButton) field(dialog, "autorunBox")).setSelected(true);
      Dialogs.answering(() -> click("okButton"));
      assertTrue(entry.isFile());
      // The entry starts the program's main class with the sync argument.
      assertTrue(new String(Files.readAllBytes(entry.toPath())).contains("Forms.Main sync"));

      // A new dialog is opened to clear the box and save again.
      SwingUtilities.invokeAndWait(() -> dialog = new SettingsDialog(null));
      ((AbstractButton) field(dialog, "autorunBox")).setSelected(false);
      Dialogs.answering(() -> click("okButton"));
      // Saving with the box clear removes the entry.
      assertFalse(entry.exists());
    }
    finally {
      System.setProperty("user.home", oldHome);
    }
  }
}
