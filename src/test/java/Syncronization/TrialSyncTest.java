package Syncronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Utils.license.TrialPeriod;

import interfaces.IMainFormListener.SyncStatus;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StandIns;
import testsupport.Gmail;
import testsupport.NotesData;
import testsupport.StandInHome;
import testsupport.SyncRun;

class TrialSyncTest {

  private StandIns standIns;
  private NotesData notes;

  @BeforeEach
  void setUp() throws Exception {
    standIns = StandIns.start(0, 0);
    notes = new NotesData();
    notes.memo("hello", "Hello", "($Inbox)", false);
    StandInHome.create(standIns);
    newSettings();
  }

  @AfterEach
  void tearDown() {
    standIns.stop();
  }

  /** Writes a new settings file into the config home */
  private Settings newSettings() throws Exception {
    return StandInHome.write(standIns, "googleEmail=" + Gmail.ACCOUNT, "mailServer=Mail01/Acme", "mailDatabasePath=mail/jdoe.nsf");
  }

  @Test
  void syncedMailRemembersTheTrialStartForANewSettingsFile() throws Exception {
    assertEquals(SyncStatus.COMPLETED, SyncRun.sync().result);
    Date start = new Settings().getFirstSyncDate();
    assertEquals(Arrays.asList("Hello"), Gmail.subjects(standIns, new Settings().getTrialLabel()));

    // The file is deleted and a new one written, so the start is no longer in it; the second sync
    // must still find the old start.
    assertTrue(new File(Settings.getConfigHome(), Settings.FILE_NAME).delete());
    newSettings();
    assertEquals(SyncStatus.COMPLETED, SyncRun.sync().result);
    assertEquals(start, new Settings().getFirstSyncDate());
  }

  @Test
  void aSyncAfterTheTrialEndsWithTheTrialStatus() throws Exception {
    Settings settings = new Settings();
    // One day past the trial length, so the trial is over whatever the hour of the clock.
    settings.setFirstSyncDate(new Date(System.currentTimeMillis() - (TrialPeriod.TRIAL_DAYS + 1) * 86400000L));
    settings.save();
    SyncRun run = SyncRun.sync();
    assertEquals(SyncStatus.TRIAL_EXCEPTION, run.result);
    assertEquals(Arrays.asList("Trial period expired."), run.errors);
    assertEquals(Arrays.asList(), Gmail.subjects(standIns, Gmail.ALL_MAIL));
  }
}
