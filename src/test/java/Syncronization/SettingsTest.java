/*
 * Tests Settings, each run in a new temporary config home so that saving and loading touch only
 * that folder. The tests check that a copy from buildSettings shares no state with its source, and
 * that only an unreadable file marks the settings as not configured. They check that getDefaults
 * ignores the saved file, and that passwords, lists and choices come back after a save and reload,
 * with no password written as plain text.
 */
package Syncronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SettingsTest {

  private File home;

  @BeforeEach
  void newHome() throws Exception {
    // Each test gets its own folder, and HOME_PROPERTY points at it before any Settings is built,
    // so one test's saved file never shows up in the next.
    home = Files.createTempDirectory("mailbridge").toFile();
    System.setProperty(Settings.HOME_PROPERTY, home.getAbsolutePath());
  }

  @Test
  void buildSettingsMakesAnIndependentCopy() {
    Settings settings = new Settings();
    settings.setSyncDays("12");
    // Adding to the copy's list below must leave this list with its one entry, so buildSettings
    // has to give the copy a list of its own rather than this one.
    settings.pendingFolders = new ArrayList<String>(Arrays.asList("($Inbox)"));

    Settings copy = settings.buildSettings();
    copy.setSyncDays("99");
    copy.pendingFolders.add("Projects");

    assertEquals(12, settings.getSyncDays());
    assertEquals(99, copy.getSyncDays());
    assertEquals(Arrays.asList("($Inbox)"), settings.pendingFolders);
    assertEquals(Arrays.asList("($Inbox)", "Projects"), copy.pendingFolders);
  }

  @Test
  void onlyAnUnreadableFileCountsAsNotConfigured() throws Exception {
    assertFalse(new Settings().isNotConfigured(), "a first run has nothing saved and may sync");
    // A line with a malformed escape makes the saved file unreadable, while having no file at all,
    // as checked above, does not count as not configured.
    Files.write(new File(home, Settings.FILE_NAME).toPath(), "broken=\\u00zz".getBytes(StandardCharsets.ISO_8859_1));
    assertTrue(new Settings().isNotConfigured());
  }

  @Test
  void defaultsStandUntilChangedAndIgnoreTheStoredFile() {
    Settings stored = new Settings();
    stored.setSyncDays("3");
    // Saving 3 days first shows that getDefaults, unlike a new Settings, never reads the file: it
    // gives 30 while a fresh load gives 3.
    stored.save();

    Settings defaults = Settings.getDefaults();
    assertEquals(30, defaults.getSyncDays());
    assertTrue(defaults.isMailSyncEnabled());
    assertEquals(defaults.defaultDate, defaults.getLastSyncDate());
    assertEquals(defaults.minDate, defaults.getLastUpdateCheck());
    assertNull(defaults.getLicenseExpiry());
    assertNull(defaults.getSelectedFolders(), "no folder choice made yet");
    assertEquals(Settings.ContSyncMode.TwoWaySelectNewer, defaults.getContSyncMode());
    assertEquals(3, new Settings().getSyncDays());
  }

  @Test
  void passwordsAreStoredEncryptedAndReadBack() throws Exception {
    Settings settings = new Settings();
    settings.setNotesPassword("s3cret!");
    settings.setProxyPassword("proxy pass");
    settings.save();

    String file = new String(Files.readAllBytes(new File(home, Settings.FILE_NAME).toPath()), StandardCharsets.ISO_8859_1);
    assertFalse(file.contains("s3cret!"));
    Settings loaded = new Settings();
    assertEquals("s3cret!", loaded.getNotesPassword());
    assertEquals("proxy pass", loaded.getProxyPassword());
  }

  @Test
  void listsAndChoicesSurviveSaving() {
    Settings settings = new Settings();
    settings.setSelectedFolders(new ArrayList<String>());
    settings.setGoogleGroups(new ArrayList<String>(Arrays.asList("Friends", "Family")));
    settings.setContactsFirstTimeMode(false, false, true);
    settings.setGoogleFolders(new String[] { "Inbox|INBOX", "Work|Work/Reports" });
    settings.save();

    Settings loaded = new Settings();
    // An empty folder list loads back as an empty list, while getDefaults gives null for no
    // choice; the two mean different things.
    assertEquals(new ArrayList<String>(), loaded.getSelectedFolders(), "an empty choice is not the same as none");
    assertEquals(Arrays.asList("Friends", "Family"), loaded.getGoogleGroups());
    assertEquals(Settings.ContactsFirstTimeMode.GoogleOverwrites, loaded.getContactsFirstTimeMode());
    assertEquals("Work/Reports", loaded.getGoogleFolders()[1].split("\\|")[1]);
    assertNotEquals(loaded.defaultDate, loaded.minDate);
  }
}
