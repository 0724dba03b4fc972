package Utils.license;

import Syncronization.Settings;

import Utils.CommonUtils;
import Utils.HashUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The licence and the trial: the product key's format, the activation code and the checks run
 * before each synchronization.
 */
public final class LicenseChecker {

  private LicenseChecker() {
  }

  /** The header that carries the trial mark in mail synced during the trial */
  public static final String TRIAL_HEADER = "X-AweSync-Hash";

  /** A product key: five groups of five letters or digits, separated by dashes */
  private static final Pattern KEY_FORMAT = Pattern.compile("[A-Z0-9]{5}(-[A-Z0-9]{5}){4}");

  /**
   * Passes for a registered, unexpired licence and during the trial. The trial starts with the
   * first check.
   */
  public static void checkLicense(Settings settings) throws LicenseException {
    if (settings.isRegistered()) {
      Date expiry = settings.getLicenseExpiry();
      if (expiry != null && expiry.getTime() < CommonUtils.getCurrentDate().getTime()) {
        throw new LicenseExpiredException(CommonUtils.formatDate(expiry));
      }
      return;
    }

    if (settings.getFirstSyncDate().getTime() == settings.defaultDate.getTime()) {
      settings.setFirstSyncDate(CommonUtils.getCurrentDate());
    }
    if (TrialPeriod.getDaysLeft(settings) <= 0) {
      throw new TrialExpiredException();
    }
  }

  /** True for a key of the product key's format; case and surrounding blanks don't matter */
  public static boolean isValidKey(String key) {
    return key != null && KEY_FORMAT.matcher(key.trim().toUpperCase()).matches();
  }

  /**
   * The activation code of a licence owner: 20 hexadecimal digits of the owner's name digest, in
   * groups of five when grouped.
   */
  public static String formatKey(String owner, boolean grouped) throws NoSuchAlgorithmException {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(owner.trim().toUpperCase().getBytes(StandardCharsets.UTF_8));
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 10; i++) {
      code.append(String.format("%02X", digest[i]));
    }
    return grouped ? code.toString().replaceAll("(.{5})(?!$)", "$1-") : code.toString();
  }

  /** The trial's start with a digest over it and the Google account, so it can't be changed */
  public static String trialMark(Settings settings) {
    long start = settings.getFirstSyncDate().getTime();
    return start + "-" + HashUtils.hash(start + "/" + settings.getGoogleAccount().toLowerCase());
  }

  /** The trial's start a mark holds for the account; null when it is not a valid mark */
  public static Date readTrialMark(String mark, String account) {
    int dash = mark == null ? -1 : mark.indexOf('-');
    try {
      if (dash > 0 && HashUtils.hash(mark.substring(0, dash) + "/" + account.toLowerCase()).equals(mark.substring(dash + 1))) {
        return new Date(Long.parseLong(mark.substring(0, dash)));
      }
    }
    catch (NumberFormatException e) {
      // not a mark
    }
    return null;
  }

  /** The licence can't be used */
  public static class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
      super(message);
    }
  }

  /** The trial period is over and there is no licence */
  public static final class TrialExpiredException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public TrialExpiredException() {
      super("Trial period expired.");
    }
  }

  /** The licence expired; the message is the expiry date */
  public static final class LicenseExpiredException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public LicenseExpiredException(String expiryDate) {
      super(expiryDate);
    }
  }

  /** The licence server does not know the key */
  public static final class InvalidKeyException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public InvalidKeyException() {
      super("Wrong product key.");
    }
  }

  /** The key was revoked */
  public static final class RevokedKeyException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public RevokedKeyException() {
      super("The product key is revoked.");
    }
  }

  /** The key belongs to another user */
  public static final class ForeignKeyException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public ForeignKeyException() {
      super("The product key belongs to another user.");
    }
  }
}
