/*
 * Runs syncs through the JSON mail service in StandIns, reached only through a TinyProxy that
 * demands a user name and password. setUp stores proxy settings with authentication on, then sets
 * and saves the proxy password separately. The tests cover one-time upload, restore, retries on
 * repeat answers, failure on a bad answer or missing credentials, and the folder operations of the
 * pusher that EmailSyncTask returns.
 */
package Syncronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Syncronization.Pushers.BasePusher;
import Syncronization.Pushers.JsonPusher;

import Utils.CommonUtils;
import Utils.google.auth.GoogleAuthorizer;

import interfaces.IMainFormListener.SyncStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandIns;
import testsupport.Gmail;
import testsupport.NotesData;
import testsupport.StandInHome;
import testsupport.SyncRun;
import testsupport.TinyProxy;

class ServiceSyncTest {

  private StandIns standIns;
  private TinyProxy proxy;
  private NotesData notes;
  private Settings settings;

  @BeforeEach
  void setUp() throws Exception {
    standIns = StandIns.start(0, 0);
    // The proxy accepts only this pair of credentials, which the settings below repeat.
    proxy = new TinyProxy("proxyuser", "proxypass");
    notes = new NotesData();
    settings = StandInHome.create(standIns, "googleEmail=" + Gmail.ACCOUNT, "mailServer=Mail01/Acme", "mailDatabasePath=mail/jdoe.nsf",
        "useProxy=true", "proxyServer=localhost", "proxyPort=" + proxy.port, "proxyAuth=true", "proxyUser=proxyuser");
    // The password is set through its setter and saved again, so the stored settings include it
    // along with the key=value lines.
    settings.setProxyPassword("proxypass");
    settings.save();
  }

  @AfterEach
  void tearDown() throws Exception {
    standIns.stop();
    proxy.stop();
  }

  @Test
  void mailGoesThroughTheProxyAndTheServiceAndOnlyOnce() throws Exception {
    notes.memo("hello", "Hello", "($Inbox); Projects\\Alpha", false);
    notes.memo("report", "Report", "($Inbox)", true);

    SyncRun first = SyncRun.sync();
    assertEquals(SyncStatus.COMPLETED, first.result, first.errors.toString());
    assertEquals(Arrays.asList("Hello", "Report (read)"), Gmail.subjects(standIns, Gmail.ALL_MAIL));
    assertEquals(Arrays.asList("Hello"), Gmail.subjects(standIns, "Projects.Alpha"));
    assertEquals(Arrays.asList("Hello", "Report (read)"), Gmail.subjects(standIns, "INBOX"));
    // The proxy's log proves that the requests went through it rather than directly to the
    // service.
    assertTrue(proxy.log().contains("Established connection to host \"localhost\""), "the requests went through the proxy");

    assertEquals(0, SyncRun.sync().uploads);
  }

  @Test
  void restoredFilesGoToTheInboxThroughTheService() throws Exception {
    File dir = Files.createTempDirectory("restore").toFile();
    File a = NotesData.write(dir, "a.eml", "Subject: Restored", "Message-ID: <r1@example.com>", "", "One");
    SyncRun run = new SyncRun(Synchronizer.SyncType.RestoringToGoogle, Arrays.asList(a.getPath()));
    run.synchronizer.run();
    assertEquals(Arrays.asList("Restored (read)"), Gmail.subjects(standIns, "INBOX"));
  }

  @Test
  void repeatAnswersAreRetriedAndABadOneEndsTheSync() throws Exception {
    notes.memo("hello", "Hello", "($Inbox)", false);
    // answerNext queues canned replies for the next two Append calls. The first asks for an
    // immediate repeat and the second for a repeat after sleeping. The third call is served
    // normally, hence three Appends in total.
    standIns.mailService.answerNext("Append", "{\"Result\":\"Busy\",\"Repeat\":true}");
    standIns.mailService.answerNext("Append", "{\"Result\":\"Busy\",\"RepeatAfterSleep\":true}");
    SyncRun run = SyncRun.sync();
    assertEquals(SyncStatus.COMPLETED, run.result, run.errors.toString());
    assertEquals(Arrays.asList("Hello"), Gmail.subjects(standIns, Gmail.ALL_MAIL));
    assertEquals(3, java.util.Collections.frequency(standIns.mailService.served, "Append"), "asked three times");

    notes.memo("second", "Second", "($Inbox)", false);
    // A Bad result ends the sync with COMPLETED_WITH_ERROR, and the error list carries the
    // service's Error text.
    standIns.mailService.answerNext("Append", "{\"Result\":\"Bad\",\"Error\":\"Mailbox is locked\"}");
    SyncRun bad = SyncRun.sync();
    assertEquals(SyncStatus.COMPLETED_WITH_ERROR, bad.result);
    assertTrue(bad.errors.get(0).contains("The service couldn't process request: Mailbox is locked"), bad.errors.toString());
  }

  @Test
  void withoutProxyCredentialsTheSyncAsksForThem() throws Exception {
    notes.memo("hello", "Hello", "($Inbox)", false);
    // With authentication turned off while the proxy still demands it, the sync must report that
    // credentials are needed.
    settings.setProxyAuth(false);
    settings.save();
    SyncRun run = SyncRun.sync();
    assertEquals(SyncStatus.COMPLETED_WITH_ERROR, run.result);
    assertTrue(run.errors.contains("Can't connect to IMAP service. Please define correct proxy credentials."), run.errors.toString());
  }

  @Test
  void foldersAreListedAndCreatedAndAMissingUploadIsAnError() throws Exception {
    // The synchronizer and Google side are built by hand so the pusher can be driven directly
    // instead of through SyncRun.
    Synchronizer synchronizer = new Synchronizer(null, Synchronizer.SyncInitiator.Settings, null);
    SyncFilesToGoogle google = new SyncFilesToGoogle(synchronizer, settings, GoogleAuthorizer.authorize(settings, false, true, null),
        null, CommonUtils.getSyncContext());
    // With a null task, sync hands back the pusher, which the test expects to be a JsonPusher for
    // this service.
    BasePusher pusher = EmailSyncTask.sync(null, synchronizer, google, null, settings, null, true, CommonUtils.getSyncContext(), null);
    assertInstanceOf(JsonPusher.class, pusher);
    // Folders are listed as display and name pairs separated by a bar.
    assertTrue(Arrays.asList(pusher.listFolders()).contains("Inbox|INBOX"));
    // createFolder returns the slash-joined path, and the listing afterwards shows the dotted
    // name.
    assertEquals("Work/Reports", pusher.createFolder("Work", "Reports"));
    assertTrue(Arrays.asList(pusher.listFolders()).contains("Work.Reports|Work.Reports"));

    // This task points at a file that does not exist, so syncing it must throw
    // MissingFileException.
    Synchronizer.SyncTask missing = synchronizer.new SyncTask("/nowhere/x.eml", "", "0123", null, null, null,
        new String[] { "($Inbox)" }, true, false, Synchronizer.Action.Sync, 0);
    assertThrows(BasePusher.MissingFileException.class,
        () -> EmailSyncTask.sync(null, synchronizer, google, missing, settings, null, false, "id", null));
    // The failed attempt must not create the missing file.
    assertFalse(new File("/nowhere/x.eml").exists());
  }
}
