package Utils.license;

import Syncronization.Settings;

import Utils.CommonUtils;

import java.util.Date;

/**
 * The trial: a fixed length from the first synchronization.
 */
public final class TrialPeriod {

  private TrialPeriod() {
  }

  /** Length of the trial */
  public static final int TRIAL_DAYS = 30;

  /** Days left from the trial's first sync; the whole length before any sync */
  public static int getDaysLeft(Settings settings) {
    Date first = settings.getFirstSyncDate();
    if (first.getTime() == settings.defaultDate.getTime()) {
      return TRIAL_DAYS;
    }
    long used = (CommonUtils.getCurrentDate().getTime() - first.getTime()) / (24L * 60 * 60 * 1000);
    return (int) Math.max(0, TRIAL_DAYS - used);
  }
}
