/*
 * Runs whole syncs from memos in a NotesData mail database to the mailbox served by StandIns.
 * StandInHome stores settings that enable deletions in both directions. Each test writes memos,
 * runs SyncRun, and then reads the mailbox through Gmail. Gmail.subjects lists subjects per label
 * or folder, with a "(read)" suffix on seen messages. A fresh StandIns is started for each test
 * and stopped afterwards.
 */
package Syncronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import interfaces.IMainFormListener.SyncStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandIns;
import testsupport.Gmail;
import testsupport.NotesData;
import testsupport.StandInHome;
import testsupport.SyncRun;

class ImapSyncTest {

  private StandIns standIns;
  private NotesData notes;

  @BeforeEach
  void setUp() throws Exception {
    standIns = StandIns.start(0, 0);
    notes = new NotesData();
    // deletionsToNotes and deletionsToGoogle are what let deletions travel in both directions in
    // foldersReadMarksAndDeletionsGoBothWays.
    StandInHome.create(standIns, "googleEmail=" + Gmail.ACCOUNT, "mailServer=Mail01/Acme",
        "mailDatabasePath=mail/jdoe.nsf", "deletionsToNotes=true", "deletionsToGoogle=true");
  }

  @AfterEach
  void tearDown() {
    standIns.stop();
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  void eachMemoIsInGmailWithItsLabelsAndASecondSyncUploadsNothing() throws Exception {
    // The fourth argument marks a memo read, which appears as "(read)" in the subject lists.
    // Backslash folder names turn into dotted IMAP names such as Projects.Alpha.
    notes.memo("hello", "Hello", "($Inbox); Projects\\Alpha", false);
    notes.memo("report", "Report", "($Inbox)", true);
    // Files under report.files are the report memo's attachments.
    new File(notes.mailDb(), "report.files").mkdirs();
    Files.write(new File(notes.mailDb(), "report.files/report.pdf").toPath(), new byte[] { 1, 2, 3 });
    // With no folders and a PostedDate, the memo counts as sent mail, so it appears under Sent
    // Mail and not under INBOX.
    notes.memo("sent", "Question", "", true, "PostedDate: " + NotesData.daysAgo(1));
    // This memo is old enough that every expected list below leaves it out.
    notes.memo("old", "Too old", "($Inbox)", false, "DeliveredDate: " + NotesData.daysAgo(90));

    SyncRun first = SyncRun.sync();
    assertEquals(SyncStatus.COMPLETED, first.result, first.errors.toString());
    assertEquals(Arrays.asList("Hello", "Question (read)", "Report (read)"), Gmail.subjects(standIns, Gmail.ALL_MAIL));
    // Every uploaded memo also carries the IBM Notes label, whichever Notes folders it is in.
    assertEquals(Arrays.asList("Hello", "Question (read)", "Report (read)"), Gmail.subjects(standIns, "IBM Notes"));
    assertEquals(Arrays.asList("Hello", "Report (read)"), Gmail.subjects(standIns, "INBOX"));
    assertEquals(Arrays.asList("Hello"), Gmail.subjects(standIns, "Projects.Alpha"));
    assertEquals(Arrays.asList("Question (read)"), Gmail.subjects(standIns, "[Gmail].Sent Mail"));
    assertEquals(3, first.uploads);

    // A second run must upload nothing because each memo is already in the mailbox, and All Mail
    // must still hold exactly three messages.
    SyncRun second = SyncRun.sync();
    assertEquals(SyncStatus.COMPLETED, second.result);
    assertEquals(0, second.uploads);
    assertEquals(3, Gmail.subjects(standIns, Gmail.ALL_MAIL).size());
  }

  @Test
  void foldersReadMarksAndDeletionsGoBothWays() throws Exception {
    File moved = notes.memo("moved", "Moved", "($Inbox); Projects\\Alpha", false);
    File readInNotes = notes.memo("readInNotes", "Read in Notes", "($Inbox)", false);
    File readInGmail = notes.memo("readInGmail", "Read in Gmail", "($Inbox)", false);
    File deletedInGmail = notes.memo("deletedInGmail", "Deleted in Gmail", "($Inbox)", true);
    File deletedInNotes = notes.memo("deletedInNotes", "Deleted in Notes", "($Inbox)", true);
    // The first sync sets the baseline, so each change made below must be carried over by the
    // second sync.
    assertEquals(SyncStatus.COMPLETED, SyncRun.sync().result);

    // This moves the memo in Notes, and the Projects.Alpha label must be swapped for
    // Projects.Beta.
    NotesData.edit(moved, "Projects\\Alpha", "Projects\\Beta");
    // Replacing the From line with a $ReadBy line marks the memo read in Notes.
    NotesData.edit(readInNotes, "From: alice@example.com", "$ReadBy: CN=John Doe/O=Acme");
    Gmail.markRead(standIns, "Read in Gmail");
    Gmail.delete(standIns, "Deleted in Gmail");
    // Deleting the memo's file removes it from the Notes database.
    assertTrue(deletedInNotes.delete());
    SyncRun run = SyncRun.sync();
    assertEquals(SyncStatus.COMPLETED, run.result, run.errors.toString());

    assertEquals(Arrays.asList(), Gmail.subjects(standIns, "Projects.Alpha"));
    assertEquals(Arrays.asList("Moved"), Gmail.subjects(standIns, "Projects.Beta"));
    // Both deleted messages have left All Mail, and both read marks now show.
    assertEquals(Arrays.asList("Moved", "Read in Gmail (read)", "Read in Notes (read)"), Gmail.subjects(standIns, Gmail.ALL_MAIL));
    assertTrue(read(readInGmail).contains("$ReadBy: CN=John Doe/O=Acme"));
    // A deletion in the mailbox files the Notes memo into ($Trash).
    assertTrue(read(deletedInGmail).contains("$Folders: ($Trash)"));
    // A deletion in Notes sends the mailbox copy to the Trash.
    assertEquals(Arrays.asList("Deleted in Notes (read)"), Gmail.subjects(standIns, Gmail.TRASH));
  }

  @Test
  void restoredEmlFilesGoToTheInboxAndOnesWithoutMessageIdAreSkipped() throws Exception {
    File dir = Files.createTempDirectory("restore").toFile();
    // Restore files are raw EML. a and b carry a Message-ID and c does not.
    File a = NotesData.write(dir, "a.eml", "From: a@example.com", "Subject: Restored one", "Message-ID: <r1@example.com>", "", "One");
    File b = NotesData.write(dir, "b.eml", "Subject: Restored two", "Message-ID: <r2@example.com>", "", "Two");
    File c = NotesData.write(dir, "c.eml", "Subject: No id", "", "Three");

    // A restore takes the file paths directly, and run executes on the test thread, so everything
    // has finished when it returns.
    SyncRun run = new SyncRun(Synchronizer.SyncType.RestoringToGoogle, Arrays.asList(a.getPath(), b.getPath(), c.getPath()));
    run.synchronizer.run();
    assertTrue(run.finished);
    List<String> inbox = Gmail.subjects(standIns, "INBOX");
    assertEquals(Arrays.asList("Restored one (read)", "Restored two (read)"), inbox);
    // An uploaded file is deleted, while c, which was skipped for lacking a Message-ID, stays on
    // disk.
    assertFalse(a.exists(), "a restored file is done with");
    assertTrue(c.exists());
  }

  @Test
  void cancellingStopsTheSyncBeforeMoreMailGoesUp() throws Exception {
    notes.memo("hello", "Hello", "($Inbox)", false);
    // Cancels as soon as the status reaches SYNCHRONIZING. The super call still records each
    // status, so the final result comes out as CANCELLED.
    SyncRun run = new SyncRun(Synchronizer.SyncType.ContAndMail, null) {
      @Override
      public synchronized SyncStatus onStatusUpdate(SyncStatus status) {
        if (status == SyncStatus.SYNCHRONIZING) {
          synchronizer.cancel();
        }
        return super.onStatusUpdate(status);
      }
    };
    run.synchronizer.run();
    assertEquals(SyncStatus.CANCELLED, run.result);
    // The mailbox is empty, so the cancel took effect before the first upload.
    assertEquals(Arrays.asList(), Gmail.subjects(standIns, Gmail.ALL_MAIL));
  }

  @Test
  void notesFoldersBecomeGmailLabels() {
    Settings settings = Settings.getDefaults();
    // ($Inbox) maps to INBOX, Sent to SENT_FOLDER and backslashes to slashes. ($Calendar) is
    // dropped, and the default target label comes first.
    assertEquals(Arrays.asList("IBM Notes", "INBOX", FolderNames.SENT_FOLDER, "Projects/Alpha", "MailBridge Trial"),
        Arrays.asList(FolderNames.getLabels(new String[] { "($Inbox)", "Sent", "Projects\\Alpha", "($Calendar)", "-INBOX-" }, settings)));
    // With add-to-inbox off and no target folder, the target label drops out and INBOX still
    // appears.
    settings.setAddToInbox(false);
    settings.setTargetFolder("");
    assertEquals(Arrays.asList("INBOX", "MailBridge Trial"), Arrays.asList(FolderNames.getLabels(new String[] { "($Inbox)", "-INBOX-" }, settings)));
    assertEquals("Inbox", FolderNames.getDisplayName("INBOX"));
    assertEquals("All Mail", FolderNames.getDisplayName("[Gmail]/All Mail"));
  }
}
