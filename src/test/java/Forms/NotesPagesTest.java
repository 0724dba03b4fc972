/*
 * Drives the settings dialog's IBM Notes pages through Swing, using mail and address-book
 * documents that NotesData writes before each test. setUp writes two memos, two person documents
 * and one group, and prepares a config home. It then builds the dialog on the event thread. Each
 * test finds widgets by field name, changes or clicks them, and collects any message boxes through
 * Dialogs.answering. Results are checked on the widgets themselves or on a fresh Settings loaded
 * from what the dialog stored.
 */
package Forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.Dialogs.field;

import Forms.dialogs.FolderSelectionDialog;

import Syncronization.Settings;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Dialogs;
import testsupport.NotesData;

class NotesPagesTest {

  private SettingsDialog dialog;

  @BeforeEach
  void setUp() throws Exception {
    NotesData data = new NotesData();
    NotesData.write(data.mailDb(), "welcome", "Form: Memo", "Subject: Welcome", "$Folders: ($Inbox); Projects\\Alpha");
    // This memo sits only in ($Trash), so the folder test can show that the Trash is never offered
    // for selection.
    NotesData.write(data.mailDb(), "old", "Form: Memo", "Subject: Old", "$Folders: ($Trash)");
    NotesData.write(data.addressBook(), "alice", "Form: Person", "FirstName: Alice", "Categories: Friends; Work");
    NotesData.write(data.addressBook(), "bob", "Form: Person", "FirstName: Bob", "Categories: Friends");
    // This is a Group document rather than a Person, and its category Teams is not in the list
    // that the categories test expects.
    NotesData.write(data.addressBook(), "team", "Form: Group", "ListName: Team", "Categories: Teams");
    // The home is prepared before the dialog is built, so the dialog starts from the settings
    // saved there.
    SettingsDialogTest.prepareHome();
    // invokeAndWait blocks until construction has finished, so the dialog field is set before any
    // test method runs.
    SwingUtilities.invokeAndWait(() -> dialog = new SettingsDialog(null));
  }

  /**
   * doClick fires the button's listeners synchronously, so by the time click returns the action
   * and any dialogs it opened have been handled.
   */
  private void click(String button) {
    ((AbstractButton) field(dialog, button)).doClick();
  }

  private void setText(String field, String text) throws Exception {
    SwingUtilities.invokeAndWait(() -> ((JTextComponent) field(dialog, field)).setText(text));
  }

  private String text(String field) {
    return ((JTextComponent) field(dialog, field)).getText();
  }

  @Test
  void verifyAcceptsTheIdPasswordFillsTheMailFileAndAWrongOneBlocksOk() throws Exception {
    // The mail file is cleared first, so the assertions below show that a successful verify fills
    // in both the server and the database path.
    setText("mailDatabaseField", "");
    setText("notesPasswordField", "secret");
    // Dialogs.answering runs the action and returns the texts of the message boxes it opened. A
    // correct password must yield exactly this one confirmation.
    assertEquals(Arrays.asList("Entered IBM Notes password is correct, IBM Notes user name is John Doe."),
        Dialogs.answering(() -> click("verifyPasswordButton")));
    assertEquals("John Doe", ((JLabel) field(dialog, "passwordStatusLabel")).getText());
    assertEquals("Mail01/Acme", text("mailServerField"));
    assertEquals("mail/jdoe.nsf", text("mailDatabaseField"));

    setText("notesPasswordField", "wrong");
    List<String> messages = Dialogs.answering(() -> click("verifyPasswordButton"));
    assertTrue(messages.get(0).startsWith("Error: Wrong Password"), messages.toString());
    // After a failed verify, OK is refused with a prompt to verify the password. The dialog stays
    // displayable, meaning it was not disposed.
    assertEquals(Arrays.asList("Please verify entered IBM Notes password."), Dialogs.answering(() -> click("okButton")));
    assertTrue(dialog.isDisplayable());
  }

  @Test
  void foldersTickedInTheSelectionSurviveBothOks() throws Exception {
    List<String> listed = new ArrayList<String>();
    Dialogs.answering(() -> {
      // This click turns all-folder sync off, as the stored isSyncAllFolders later shows, and the
      // next click opens the folder selection window.
      click("allFoldersBox");
      click("selectFoldersButton");
    }, window -> {
      // The folder check boxes live in the panel that is the viewport view of the scroll pane held
      // in the content pane's first slot.
      for (Component box : ((JPanel) ((JScrollPane) ((FolderSelectionDialog) window).getContentPane().getComponent(0))
          .getViewport().getView()).getComponents()) {
        listed.add(((JCheckBox) box).getText());
        ((JCheckBox) box).setSelected(((JCheckBox) box).getText().equals("Projects\\Alpha"));
      }
      ((FolderSelectionDialog) window).getRootPane().getDefaultButton().doClick();
    });
    assertEquals(Arrays.asList("($Inbox)", "Projects\\Alpha"), listed, "the Trash is not offered");
    // OK on the settings dialog must open no message box at all.
    assertTrue(Dialogs.answering(() -> click("okButton")).isEmpty());

    // A new Settings reads back what OK saved, so these checks test what was stored rather than
    // what the dialog is showing.
    Settings stored = new Settings();
    assertFalse(stored.isSyncAllFolders());
    assertEquals(Arrays.asList("Projects\\Alpha"), stored.getSelectedFolders());
  }

  @Test
  void theMailDatabaseAddressBookIsStoredOnItsServer() throws Exception {
    // Choosing the mail database as the address book must copy the mail server and mail file path
    // prepared by prepareHome into the address book settings.
    Dialogs.answering(() -> {
      ((AbstractButton) field(dialog, "mailDatabaseRadio")).setSelected(true);
      click("okButton");
    });
    Settings stored = new Settings();
    assertEquals("Mail01/Acme", stored.getAddrBookServer());
    assertTrue(stored.isAddrBookOnServer());
    assertEquals("mail/jdoe.nsf", stored.getAddrBookPath());
  }

  @Test
  void retrieveCategoriesListsThePeoplesCategories() throws Exception {
    // Contacts sync is switched on and all-contacts sync off before the categories are fetched.
    Dialogs.answering(() -> {
      ((AbstractButton) field(dialog, "enableContactsSyncBox")).setSelected(true);
      ((AbstractButton) field(dialog, "syncAllContactsBox")).setSelected(false);
      click("retrieveCategoriesButton");
    });
    List<String> boxes = new ArrayList<String>();
    for (Component box : ((JPanel) field(dialog, "categoriesListPanel")).getComponents()) {
      boxes.add(((JCheckBox) box).getText());
    }
    // Friends appears once even though two people carry it, in first-seen order, and the group's
    // Teams is absent.
    assertEquals(Arrays.asList("Friends", "Work"), boxes);
  }
}
