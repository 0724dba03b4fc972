package Utils.license;

import Syncronization.Settings;

import Utils.CommonUtils;
import Utils.HashUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The licence and the trial: the product key's format, the activation code and the checks run
 * before each synchronization.
 */
public final class LicenseChecker {

  private LicenseChecker() {
  }

  /**
   * The header that carries the trial mark in mail synced during the trial. Synchronizer names it
   * when it asks for the trial's start (EmailSyncTask.findLatestSyncDate), before any mail is
   * written.
   */
  private static volatile String trialHeader = null;

  public static String getTrialHeader() {
    return trialHeader;
  }

  public static void setTrialHeader(String header) {
    trialHeader = header;
  }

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

  /**
   * The licence server's public key: only activations the server signed register the program, so
   * no setting can.
   */
  private static final String SERVER_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvmHQkP9qkSaxDLSI6p49vQVnve8GrHiwX/rT+JqdUr54si" +
      "zbR7Acx+FM7wp6tey79LQCrweY3g7FYVanPhYAP68uGV8uu+3f9wfzMeUqefwiVjMP64Qv3LRfherbLRYaBg7ErqT8" +
      "WKIucLiCxMAXx/QkOU9y2uWznH8kXMPP8MGCNPwwqVecb/5//0kGTtSqJpqSbtWkyTpwBLCHRasyu4k3LBFuhKcOLG" +
      "kpTDYZR9B8mbsZHXBnTPp8Jtrb/IdawqKPbeHOPVjjqvF9P+8oPuR0s/wVaGLmCa0I1WnUkwOAd8IAeyvBNdmpTnXV" +
      "e8wX8Bbjs00r7U/clnr61wTYBwIDAQAB";

  /** True when the signature is the licence server's over this key, owner and expiry */
  public static boolean isGenuine(String key, String owner, String expiry, String signature) {
    try {
      Signature check = Signature.getInstance("SHA256withRSA");
      check.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SERVER_KEY))));
      check.update((key + "|" + owner + "|" + expiry).getBytes(StandardCharsets.UTF_8));
      return check.verify(Base64.getDecoder().decode(signature));
    }
    catch (GeneralSecurityException | IllegalArgumentException e) {
      return false;
    }
  }

  /** A time with a digest over it and a scope, so the time can't be changed: "millis-digest" */
  private static String mark(long time, String scope) {
    return time + "-" + HashUtils.hash(time + "/" + scope.toLowerCase());
  }

  /** The time of a mark of that scope; null when it is not one */
  private static Date read(String mark, String scope) {
    int dash = mark == null ? -1 : mark.indexOf('-');
    try {
      if (dash > 0 && mark(Long.parseLong(mark.substring(0, dash)), scope).equals(mark)) {
        return new Date(Long.parseLong(mark.substring(0, dash)));
      }
    }
    catch (NumberFormatException e) {
      // not a mark
    }
    return null;
  }

  /** The trial mark of synced mail: the trial's start, for the Google account */
  public static String trialMark(Settings settings) {
    return mark(settings.getFirstSyncDate().getTime(), settings.getGoogleAccount());
  }

  /** The trial's start a mail's mark holds for the account; null when it is not a valid mark */
  public static Date readTrialMark(String mark, String account) {
    return read(mark, account);
  }

  /** The trial's start as the settings keep it */
  public static String trialStart(Date start) {
    return mark(start.getTime(), "trial start");
  }

  /** The trial's start kept in the settings; null when the value was changed by hand */
  public static Date readTrialStart(String mark) {
    return read(mark, "trial start");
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
