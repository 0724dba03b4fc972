/*
 * Tests LicenseChecker and TrialPeriod in a new temporary config home per test. It covers the
 * product key format and the key derived from a name, and a trial that starts at the first license
 * check and ends after TRIAL_DAYS. It also covers settings file edits that must neither register
 * nor extend the trial, and trial marks that carry the start date for one account.
 */
package Utils.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Syncronization.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseCheckerTest {

  /**
   * Milliseconds in a day: 24 × 60 × 60 × 1000.
   */
  private static final long DAY = 86400000L;

  private File home;

  @BeforeEach
  void newHome() throws Exception {
    home = Files.createTempDirectory("mailbridge").toFile();
    System.setProperty(Settings.HOME_PROPERTY, home.getAbsolutePath());
  }

  @Test
  void productKeysHaveFiveGroupsOfFive() throws Exception {
    assertTrue(LicenseChecker.isValidKey("ABCDE-12345-FGHIJ-67890-KLMNO"));
    // Surrounding spaces and lowercase letters are accepted. A missing group, a character that is
    // neither letter nor digit, an empty string and null are not.
    assertTrue(LicenseChecker.isValidKey(" abcde-12345-fghij-67890-klmno "));
    assertFalse(LicenseChecker.isValidKey("ABCDE-12345-FGHIJ-67890"));
    assertFalse(LicenseChecker.isValidKey("ABCDE-12345-FGHIJ-67890-KLMN!"));
    assertFalse(LicenseChecker.isValidKey(""));
    assertFalse(LicenseChecker.isValidKey(null));

    // formatKey gives four dash-joined groups of five uppercase hex digits, or the same 20 digits
    // without dashes when its flag is false. Leading spaces and case in the name don't change the
    // result.
    String code = LicenseChecker.formatKey("John Doe", true);
    assertTrue(code.matches("[0-9A-F]{5}(-[0-9A-F]{5}){3}"), code);
    assertEquals(code, LicenseChecker.formatKey(" john doe", true));
    assertEquals(code.replace("-", ""), LicenseChecker.formatKey("John Doe", false));
    assertNotEquals(code, LicenseChecker.formatKey("Jane Doe", true));
  }

  @Test
  void theTrialStartsWithTheFirstCheckAndEndsAfterItsDays() throws Exception {
    Settings settings = new Settings();
    assertEquals(TrialPeriod.TRIAL_DAYS, TrialPeriod.getDaysLeft(settings));
    LicenseChecker.checkLicense(settings);
    assertTrue(Math.abs(settings.getFirstSyncDate().getTime() - System.currentTimeMillis()) < 60000, "the trial started now");

    // A start ten days and a second back leaves 20 days. A start TRIAL_DAYS days and a second back
    // leaves 0, expires the trial and makes checkLicense throw.
    settings.setFirstSyncDate(new Date(System.currentTimeMillis() - 10 * DAY - 1000));
    assertEquals(20, TrialPeriod.getDaysLeft(settings));
    assertFalse(settings.isTrialExpired());
    settings.setFirstSyncDate(new Date(System.currentTimeMillis() - TrialPeriod.TRIAL_DAYS * DAY - 1000));
    assertEquals(0, TrialPeriod.getDaysLeft(settings));
    assertTrue(settings.isTrialExpired());
    assertThrows(LicenseChecker.TrialExpiredException.class, () -> LicenseChecker.checkLicense(settings));
  }

  @Test
  void noSettingChangedByHandRegistersOrExtendsTheTrial() throws Exception {
    Settings settings = new Settings();
    settings.setLicenseKey("ABCDE-12345-FGHIJ-67890-KLMNO");
    settings.setFirstSyncDate(new Date());
    settings.save();
    String later = Long.toString(System.currentTimeMillis() + 365 * DAY);
    // Appends hand-written lines after the saved ones, setting license, registered and a trial
    // start a year ahead. None of them may register the settings or extend the trial, and the
    // changed start ends the trial.
    Files.write(new File(home, Settings.FILE_NAME).toPath(), ("license=never QUJD\nregistered=true\nfirstSyncDate=" + later + "-0\n")
        .getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);

    Settings edited = new Settings();
    assertFalse(edited.isRegistered());
    assertTrue(edited.isTrialMode());
    assertNull(edited.getLicenseExpiry());
    assertTrue(edited.isTrialExpired(), "a trial start changed by hand ends the trial");
  }

  @Test
  void trialMarksOfMailHoldTheStartForTheirAccountOnly() {
    Settings settings = Settings.getDefaults();
    settings.setGoogleEmail("jdoe@example.com");
    Date start = new Date(1700000000000L);
    settings.setFirstSyncDate(start);
    String mark = LicenseChecker.trialMark(settings);
    assertEquals(start, LicenseChecker.readTrialMark(mark, "JDoe@example.com"));
    assertNull(LicenseChecker.readTrialMark(mark, "other@example.com"));
    // A mark whose start time was changed reads as null, as does text that is no mark; the account
    // is matched ignoring case.
    assertNull(LicenseChecker.readTrialMark(mark.replace("1700000000000", "1800000000000"), "jdoe@example.com"));
    assertNull(LicenseChecker.readTrialMark("not a mark", "jdoe@example.com"));
  }
}
