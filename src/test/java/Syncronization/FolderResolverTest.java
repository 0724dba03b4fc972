/*
 * Checks that FolderResolver turns a mail document's UNID into its folder names, and lists the
 * database's folders, over a Notes database written by NotesData. The db.ini line adds
 * database-level folders. One memo carries $Folders and a DeliveredDate, and the other has only a
 * PostedDate. getFolders is asked both with a Settings and with the filter values passed directly,
 * and the two ways must agree.
 */
package Syncronization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import Utils.LotusHelper;

import java.util.ArrayList;
import java.util.Arrays;

import lotus.domino.Database;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.NotesData;

class FolderResolverTest {

  private FolderResolver resolver;
  private String inbox;
  private String sent;

  @BeforeEach
  void setUp() throws Exception {
    NotesData data = new NotesData();
    // Archive\2025 is filed nowhere but must still appear in listFolders, while ($JunkMail) must
    // not.
    NotesData.write(data.mailDb(), "db.ini", "Folders=Archive\\2025; ($JunkMail)");
    NotesData.write(data.mailDb(), "inbox", "$UNID: 0123456789ABCDEF0123456789ABCDEF", "Form: Memo",
        "$Folders: ($Inbox); Projects\\Alpha; ($Drafts)", "DeliveredDate: 2026-01-02");
    NotesData.write(data.mailDb(), "sent", "$UNID: FEDCBA9876543210FEDCBA9876543210", "Form: Memo", "PostedDate: 2026-01-02");
    inbox = "0123456789ABCDEF0123456789ABCDEF";
    sent = "FEDCBA9876543210FEDCBA9876543210";
    Database db = LotusHelper.openDatabase(LotusHelper.openSession("secret", null), "Mail01", "mail/jdoe.nsf");
    resolver = new FolderResolver(db, null);
  }

  @Test
  void foldersLeaveOutSystemFoldersAndSentMailIsInSent() throws Exception {
    // With the fourth argument true, ($Drafts) is left out while ($Inbox) is kept. With false, all
    // three folders come back in their $Folders order.
    assertEquals(Arrays.asList("($Inbox)", "Projects\\Alpha"), resolver.getFolders(inbox, null, false, true, null));
    assertEquals(Arrays.asList("($Inbox)", "Projects\\Alpha", "($Drafts)"), resolver.getFolders(inbox, null, false, false, null));
    // A memo with a PostedDate and no folders resolves to the single folder Sent.
    assertEquals(Arrays.asList("Sent"), resolver.getFolders(sent, null, false, true, null));
    // An unknown UNID yields an empty list rather than an exception.
    assertEquals(new ArrayList<String>(), resolver.getFolders("00000000000000000000000000000000", null, false, true, null));
    assertEquals(Arrays.asList("($Inbox)", "Archive\\2025", "Projects\\Alpha"), resolver.listFolders());
  }

  @Test
  void theSelectedFoldersFilterApplies() throws Exception {
    // Default settings select all folders, so the result matches the call without settings.
    Settings settings = Settings.getDefaults();
    assertEquals(Arrays.asList("($Inbox)", "Projects\\Alpha"), resolver.getFolders(inbox, settings, false, true, null));

    settings.setSyncAllFolders(false);
    settings.setSelectedFolders(new ArrayList<String>(Arrays.asList("Projects\\Alpha")));
    assertEquals(Arrays.asList("Projects\\Alpha"), resolver.getFolders(inbox, settings, false, true, null));
    assertEquals(Arrays.asList("Projects\\Alpha"), resolver.getFolders(inbox, null, settings.isFolderFilterApplied(),
        settings.isFolderFilter2Applied(), settings.getFolderFilter()), "both ways of asking agree");
    // Sent is returned even though only Projects\Alpha is selected.
    assertEquals(Arrays.asList("Sent"), resolver.getFolders(sent, settings, false, true, null), "sent mail is always synced");
  }
}
