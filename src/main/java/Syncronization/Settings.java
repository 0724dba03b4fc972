/*
 * Keeps the program's settings as text in one Properties map, loaded from the config home by the
 * public constructor and written back only when save() is called. Typed getters read through bool,
 * integer, date, choice and list, so a missing or unparsable entry falls back to the default given
 * in place. Setters go through set, which drops the key on null and stores dates as milliseconds.
 * Passwords pass through AES with a key derived from the OS user name. Licence state comes from
 * the signed answer that activate stores under "license"; isRegistered re-checks that signature on
 * every read, and the expiry and trial methods build on it.
 */
package Syncronization;

import Forms.AppInfo;

import Utils.CommonUtils;
import Utils.LotusHelper;
import Utils.ProxyConfigurator;
import Utils.license.LicenseChecker;
import Utils.license.TrialPeriod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.log4j.Logger;

/**
 * The program's settings, kept as a properties file under the config home. Every value has a
 * default; the addresses of the outside services default to the real ones and can be pointed
 * elsewhere in the file. Passwords are stored encrypted. The class holds no static logger, so the
 * start can read the config home before logging is set up there.
 */
public final class Settings {

  /** The name of the settings file under the config home */
  public static final String FILE_NAME = "settings.properties";

  /** System property that moves the config home */
  public static final String HOME_PROPERTY = "mailbridge.home";

  /**
   * Stored by constant name and read back by choice, so renaming a constant makes older stored
   * values fall back to the default.
   */
  public enum ContSyncMode {
    OneWayLotusToGoogle, OneWayLotusToGoogleIfOlder, OneWayGoogleToLotus, OneWayGoogleToLotusIfOlder,
    TwoWayLotusToGoogle, TwoWayGoogleToLotus, TwoWaySelectNewer
  }

  /**
   * Read by choice with LocalMainAddressBook as the fallback for an unknown stored name.
   */
  public enum AddrBookType { LocalMainAddressBook, MailDatabase, ManualDatabase }

  /**
   * Read by choice with Categories as the fallback.
   */
  public enum ContactsGroupType { Categories, Groups, Both }

  /**
   * Written only by setContactsFirstTimeMode and read with Merge as the fallback.
   */
  public enum ContactsFirstTimeMode { Merge, LotusOverwrites, GoogleOverwrites }

  /** The operating systems the program tells apart */
  public static final class CurrentOS {
    /**
     * Nested so that callers can compare SystemInfo's result against Settings.CurrentOS.System
     * values.
     */
    public enum System { WINDOWS, MAC, LINUX, OTHER }
  }

  /** The date that stands for "never" (no sync yet, no first sync) */
  public final Date defaultDate = new GregorianCalendar(2000, 0, 1).getTime();
  /** The earliest date; a check time at or before it means "never" */
  public final Date minDate = new Date(0);
  /** The latest date; a licence expiring at or after it is unlimited */
  public final Date maxDate = new GregorianCalendar(2100, 0, 1).getTime();

  /** Folders ticked in the folder selection dialog and not yet saved */
  public ArrayList<String> pendingFolders = null;

  /**
   * Every stored value as text, keyed by the names used in the accessors below; a copy from
   * buildSettings owns its own map.
   */
  private final Properties values;
  /**
   * Set only when an existing file throws while loading; a missing file leaves it false.
   */
  private boolean loadFailed = false;

  /** Loads the stored settings from the config home */
  public Settings() {
    // Starts from an empty map, so every accessor answers with its default when the file is
    // absent.
    this(new Properties());
    // getConfigHome already ends with a separator, so plain concatenation gives the full path.
    File file = new File(getConfigHome() + FILE_NAME);
    if (file.exists()) {
      // try-with-resources closes the stream even when load throws.
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      }
      catch (IOException | IllegalArgumentException e) {
        // IllegalArgumentException is caught too, since Properties.load throws it for a malformed
        // escape.
        loadFailed = true;
        Logger.getLogger("mainlogger").error("Can't read settings: " + CommonUtils.getErrorMessage(e), e);
      }
    }
  }

  /**
   * Shared by the public constructor, getDefaults and buildSettings; it takes over the given map
   * without copying it.
   */
  private Settings(Properties values) {
    this.values = values;
  }

  /** The folder of the program's files; ends with a separator */
  public static String getConfigHome() {
    // A non-empty system property wins; the path ~/.mailbridge is used only when the property is
    // unset or empty.
    String home = System.getProperty(HOME_PROPERTY);
    if (home == null || home.isEmpty()) {
      home = System.getProperty("user.home") + File.separator + ".mailbridge";
    }
    // Creates the folder on each call, so save and the constructor can rely on it; a failure here
    // is silent and shows up later as an IOException.
    new File(home).mkdirs();
    // Adds the separator only when missing; for example, "/opt/mb" becomes "/opt/mb/" and
    // "/opt/mb/" stays as it is.
    return home.endsWith(File.separator) ? home : home + File.separator;
  }

  /** Settings holding the defaults only */
  public static Settings getDefaults() {
    // No file is read, so every getter answers with its default and loadFailed stays false.
    return new Settings(new Properties());
  }

  /** A copy of these settings, pending folders included */
  public Settings buildSettings() {
    Properties copy = new Properties();
    // The keys and values are immutable strings, so the copy's setters never touch this object's
    // map.
    copy.putAll(values);
    Settings settings = new Settings(copy);
    // The list is copied too, so ticking folders in the copy leaves the original alone; loadFailed
    // is not carried over.
    settings.pendingFolders = pendingFolders == null ? null : new ArrayList<String>(pendingFolders);
    return settings;
  }

  /** True when a stored settings file exists but could not be read */
  public boolean isNotConfigured() {
    return loadFailed;
  }

  /** Writes the settings file; failures are logged */
  public void save() {
    try (OutputStream out = new FileOutputStream(getConfigHome() + FILE_NAME)) {
      // Writes the whole map with the given header line; values are escaped as Properties
      // requires.
      values.store(out, "MailBridge settings");
    }
    catch (IOException e) {
      // The caller is not told of a failure; the in-memory values stay as set.
      Logger.getLogger("mainlogger").error("Can't save settings: " + CommonUtils.getErrorMessage(e), e);
    }
  }

  // Typed access to the stored values
  // ///////////////////////////////////////////////

  private String str(String key, String def) {
    // Returns def only when the key is absent; an entry stored as empty text comes back as "".
    return values.getProperty(key, def);
  }

  /**
   * The one writer for every typed setter, so all values end up as strings in the map.
   */
  private void set(String key, Object value) {
    if (value == null) {
      // Removing the key makes the matching getter fall back to its default.
      values.remove(key);
    }
    else {
      // Dates become milliseconds since the epoch, the form date() parses; for example, new
      // Date(0) is stored as "0".
      values.setProperty(key, value instanceof Date ? Long.toString(((Date) value).getTime()) : value.toString());
    }
  }

  private boolean bool(String key, boolean def) {
    // Boolean.parseBoolean accepts only "true" in any case, so a stored "yes" reads as false even
    // where the default is true.
    return Boolean.parseBoolean(str(key, Boolean.toString(def)));
  }

  private int integer(String key, int def) {
    try {
      // A missing key yields "", which fails to parse and returns def; surrounding spaces in the
      // file are tolerated by trim.
      return Integer.parseInt(str(key, "").trim());
    }
    catch (NumberFormatException e) {
      return def;
    }
  }

  private Date date(String key, Date def) {
    try {
      // Expects the millisecond text written by set; anything else, including a missing key, gives
      // def.
      return new Date(Long.parseLong(str(key, "").trim()));
    }
    catch (NumberFormatException e) {
      return def;
    }
  }

  /** A list stored as lines; null when never stored */
  private ArrayList<String> list(String key) {
    String text = str(key, null);
    // A stored empty string reads back as an empty list, so both an empty list and a list holding
    // one "" are stored as "" and come back empty. The outer copy makes the list resizable, unlike
    // Arrays.asList.
    return text == null ? null : new ArrayList<String>(text.isEmpty() ? new ArrayList<String>() : Arrays.asList(text.split("\n")));
  }

  /**
   * Joins with newlines, so an element that itself holds a newline reads back as several elements.
   */
  private void setList(String key, Iterable<String> list) {
    set(key, list == null ? null : String.join("\n", list));
  }

  private <E extends Enum<E>> E choice(String key, E def) {
    try {
      // getDeclaringClass finds the enum type even for constants with bodies; an unknown stored
      // name throws IllegalArgumentException, which is caught below.
      return Enum.valueOf(def.getDeclaringClass(), str(key, def.name()));
    }
    catch (IllegalArgumentException e) {
      return def;
    }
  }

  private static SecretKeySpec secretKey() throws GeneralSecurityException {
    // The key is derived from the OS user name, so a settings file copied to another account
    // decrypts to an empty string through secret().
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(("MailBridge/" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
    // The first 16 bytes of the 32-byte digest make a 128-bit AES key.
    return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
  }

  private void setSecret(String key, String plain) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES");
    // A fresh Cipher per call, so no cipher state is shared between threads or calls.
    cipher.init(Cipher.ENCRYPT_MODE, secretKey());
    set(key, Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))));
  }

  /** The decrypted value; empty when missing or unreadable */
  private String secret(String key) {
    try {
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, secretKey());
      // A missing key decodes "" to no bytes, doFinal then fails, and the empty string below is
      // returned.
      return new String(cipher.doFinal(Base64.getDecoder().decode(str(key, ""))), StandardCharsets.UTF_8);
    }
    catch (GeneralSecurityException | IllegalArgumentException e) {
      // Covers bad Base64 through IllegalArgumentException and a wrong key or padding through
      // GeneralSecurityException.
      return "";
    }
  }

  // General
  // ///////////////////////////////////////////////

  public boolean isAutoSync() { return bool("autoSync", false); }
  /**
   * An alias of isAutoSync that reads the same key.
   */
  public boolean isScheduledSync() { return isAutoSync(); }
  public void setAutoSync(boolean value) { set("autoSync", value); }
  /**
   * The interval is in minutes and defaults to 60 when missing or not a number.
   */
  public int getAutoSyncInterval() { return integer("autoSyncInterval", 60); }
  /**
   * The text is parsed first, so a non-numeric value throws NumberFormatException and nothing is
   * stored.
   */
  public void setAutoSyncInterval(String minutes) { set("autoSyncInterval", Integer.parseInt(minutes.trim())); }
  public boolean isAutorun() { return bool("autorun", false); }
  public void setAutorun(boolean value) { set("autorun", value); }
  public boolean isMinimizeOnStart() { return bool("minimizeOnStart", false); }
  public void setMinimizeOnStart(boolean value) { set("minimizeOnStart", value); }
  public boolean isCheckUpdateOnStart() { return bool("checkUpdateOnStart", false); }
  public void setCheckUpdateOnStart(boolean value) { set("checkUpdateOnStart", value); }
  public boolean isCheckUpdateDaily() { return bool("checkUpdateDaily", false); }
  public void setCheckUpdateDaily(boolean value) { set("checkUpdateDaily", value); }
  /**
   * minDate as the default marks that no update check has run yet.
   */
  public Date getLastUpdateCheck() { return date("lastUpdateCheck", minDate); }
  public void setLastUpdateCheck(Date value) { set("lastUpdateCheck", value); }

  // Network
  // ///////////////////////////////////////////////

  public boolean isUseProxy() { return bool("useProxy", false); }
  public boolean isProxyEnabled() { return isUseProxy(); }
  public void setUseProxy(boolean value) { set("useProxy", value); }
  public boolean isUseOsProxy() { return bool("useOsProxy", false); }
  public boolean isSystemProxy() { return isUseOsProxy(); }
  public void setUseOsProxy(boolean value) { set("useOsProxy", value); }
  public String getProxyServer() { return str("proxyServer", ""); }
  public String getProxyHost() { return getProxyServer(); }
  public void setProxyServer(String value) { set("proxyServer", value); }
  public int getProxyPort() { return integer("proxyPort", 8080); }
  /**
   * Stored as given; getProxyPort returns 8080 whenever the text is not an integer.
   */
  public void setProxyPort(String port) { set("proxyPort", port); }
  /**
   * Fixed and not stored, whatever protocol the proxy host uses.
   */
  public String getProxyProtocol() { return "http"; }
  public boolean isProxyAuth() { return bool("proxyAuth", false); }
  public boolean isProxyAuthEnabled() { return isProxyAuth(); }
  public void setProxyAuth(boolean value) { set("proxyAuth", value); }
  public String getProxyUser() { return str("proxyUser", ""); }
  public void setProxyUser(String value) { set("proxyUser", value); }
  /**
   * Empty when no password is stored or when it can't be decrypted.
   */
  public String getProxyPassword() { return secret("proxyPassword"); }
  /**
   * Throws only if the JVM lacks AES or SHA-256; the password must not be null.
   */
  public void setProxyPassword(String value) throws GeneralSecurityException { setSecret("proxyPassword", value); }
  /** "https" or "http": how the web service is reached */
  public String getProtocol() { return str("protocol", "https"); }
  public void setProtocol(String value) { set("protocol", value); }

  // Addresses of the outside services
  // ///////////////////////////////////////////////

  /** Host and path of the program's mail web service */
  public String getServiceAddress() { return str("serviceAddress", "service.mailbridge.example/mail"); }
  public String getImapHost() { return str("imapHost", "imap.gmail.com"); }
  public int getImapPort() { return integer("imapPort", 993); }
  public boolean isImapSsl() { return bool("imapSsl", true); }
  public String getAuthUrl() { return str("authUrl", "https://accounts.google.com/o/oauth2/auth"); }
  public String getTokenUrl() { return str("tokenUrl", "https://oauth2.googleapis.com/token"); }
  public String getUserInfoUrl() { return str("userInfoUrl", "https://www.googleapis.com/oauth2/v3/userinfo"); }
  /** The base of the contacts and groups feeds */
  public String getContactsUrl() { return str("contactsUrl", "https://www.google.com/m8/feeds"); }
  public String getUpdateUrl() { return str("updateUrl", "https://www.mailbridge.example/update/latest.properties"); }
  public String getLicenseUrl() { return str("licenseUrl", "https://www.mailbridge.example/license/activate"); }

  // IBM Notes
  // ///////////////////////////////////////////////

  public String getNotesPassword() { return secret("notesPassword"); }
  public void setNotesPassword(String value) throws GeneralSecurityException { setSecret("notesPassword", value); }
  public String getNotesUserName() { return str("notesUserName", ""); }
  public void setNotesUserName(String value) { set("notesUserName", value); }
  /**
   * An integer flag that defaults to 0; its meaning lies with its callers.
   */
  public int getSettingsFlag() { return integer("settingsFlag", 0); }
  public void setSettingsFlag(int value) { set("settingsFlag", value); }

  // Mail
  // ///////////////////////////////////////////////

  public boolean isEmailSyncEnabled() { return bool("emailSyncEnabled", true); }
  public boolean isMailSyncEnabled() { return isEmailSyncEnabled(); }
  public void setEmailSyncEnabled(boolean value) { set("emailSyncEnabled", value); }
  public boolean isMailOnLocal() { return bool("mailOnLocal", false); }
  public boolean isLocalDatabase() { return isMailOnLocal(); }
  public void setMailOnLocal(boolean value) { set("mailOnLocal", value); }
  public String getMailServer() { return str("mailServer", ""); }
  public String getNotesServer() { return getMailServer(); }
  public void setMailServer(String value) { set("mailServer", value); }
  public String getMailDatabasePath() { return str("mailDatabasePath", ""); }
  public String getMailFile() { return getMailDatabasePath(); }
  public void setMailDatabasePath(String value) { set("mailDatabasePath", value); }
  public boolean isSyncAllFolders() { return bool("syncAllFolders", true); }
  public void setSyncAllFolders(boolean value) { set("syncAllFolders", value); }
  /** The Notes folders ticked for sync; null when never chosen */
  public ArrayList<String> getSelectedFolders() { return list("selectedFolders"); }
  public void setSelectedFolders(ArrayList<String> folders) { setList("selectedFolders", folders); }
  /** Only the selected folders are synced */
  public boolean isFolderFilterApplied() { return !isSyncAllFolders(); }
  /** The Notes system folders (Trash, Drafts, Junk) are never synced */
  public boolean isFolderFilter2Applied() { return true; }
  /**
   * Never null: a selection that was never stored gives an empty list.
   */
  public ArrayList<String> getFolderFilter() { return getSelectedFolders() == null ? new ArrayList<String>() : getSelectedFolders(); }
  /**
   * The number of days of mail to sync, 30 by default.
   */
  public int getSyncDays() { return integer("syncDays", 30); }
  public int getDaysBack() { return getSyncDays(); }
  /**
   * Parses before storing, so bad text throws and leaves the old value.
   */
  public void setSyncDays(String days) { set("syncDays", Integer.parseInt(days.trim())); }
  public boolean isAddToInbox() { return bool("addToInbox", true); }
  public void setAddToInbox(boolean value) { set("addToInbox", value); }
  public boolean isSyncEncrypted() { return bool("syncEncrypted", false); }
  public boolean isEncryptedSyncAllowed() { return isSyncEncrypted(); }
  public void setSyncEncrypted(boolean value) { set("syncEncrypted", value); }
  public boolean isMarkAsRead() { return bool("markAsRead", false); }
  public void setMarkAsRead(boolean value) { set("markAsRead", value); }
  /** Read state assumed when a document's read mark can't be read */
  public boolean isReadByDefault() { return isMarkAsRead(); }
  public boolean isSyncUnread() { return bool("syncUnread", true); }
  public boolean isSyncReadMarks() { return isSyncUnread(); }
  public void setSyncUnread(boolean value) { set("syncUnread", value); }
  public int getUnreadDays() { return integer("unreadDays", 5); }
  public int getReadMarksWindowDays() { return getUnreadDays(); }
  public void setUnreadDays(int value) { set("unreadDays", value); }
  public boolean isDeletionsToGoogle() { return bool("deletionsToGoogle", false); }
  public void setDeletionsToGoogle(boolean value) { set("deletionsToGoogle", value); }
  public boolean isDeletionsToNotes() { return bool("deletionsToNotes", false); }
  public boolean isSyncDeletedDocs() { return isDeletionsToNotes(); }
  public void setDeletionsToNotes(boolean value) { set("deletionsToNotes", value); }
  public int getDeletionsDays() { return integer("deletionsDays", 5); }
  public int getDeletedDocsWindowDays() { return getDeletionsDays(); }
  public void setDeletionsDays(int value) { set("deletionsDays", value); }
  /** A full sync of every mail document is due (a folder or the period changed) */
  public boolean isSyncAll() { return bool("resyncRequired", false); }
  public void setResyncRequired(boolean value) { set("resyncRequired", value); }
  public void setMailSyncManual(boolean value) { setResyncRequired(value); }
  /**
   * Defaults to defaultDate, while the two sync-time getters below default to minDate.
   */
  public Date getLastSyncDate() { return date("lastSyncDate", defaultDate); }
  public void setLastSyncDate(Date value) { set("lastSyncDate", value); }
  public Date getLastMailSyncTime() { return date("lastMailSyncTime", minDate); }
  /**
   * Written by storeContactsSyncState, not by a setter of its own.
   */
  public Date getLastContactsSyncTime() { return date("lastContactsSyncTime", minDate); }
  public void setLastMailSyncTime(Date value) { set("lastMailSyncTime", value); }

  // Google
  // ///////////////////////////////////////////////

  public String getGoogleEmail() { return str("googleEmail", ""); }
  public String getGoogleAccount() { return getGoogleEmail(); }
  public String getUserEmail() { return getGoogleEmail(); }
  /**
   * The value is trimmed, so it must not be null.
   */
  public void setGoogleEmail(String value) { set("googleEmail", value.trim()); }
  public boolean isUseDefaultOAuth() { return bool("useDefaultOAuth", true); }
  public void setUseDefaultOAuth(boolean value) { set("useDefaultOAuth", value); }
  public String getClientId() { return str("clientId", ""); }
  public void setClientId(String value) { set("clientId", value.trim()); }
  public String getClientSecret() { return str("clientSecret", ""); }
  public void setClientSecret(String value) { set("clientSecret", value.trim()); }
  /** The Google folders as "display name|folder name" entries */
  /** Before the first refresh, the default target folder is the one choice */
  public String[] getGoogleFolders() {
    ArrayList<String> folders = list("googleFolders");
    // Falls back to one entry built from the target folder; with the default target that gives
    // "IBM Notes|IBM Notes".
    return folders == null ? new String[] { getTargetFolder() + "|" + getTargetFolder() } : folders.toArray(new String[0]);
  }
  /**
   * Stored as a newline-joined list, the same form list() reads back.
   */
  public void setGoogleFolders(String[] folders) { setList("googleFolders", Arrays.asList(folders)); }
  public String getTargetFolder() { return str("targetFolder", "IBM Notes"); }
  public void setTargetFolder(String value) { set("targetFolder", value); }
  public String getTargetFolderDisplayName() { return FolderNames.getDisplayName(getTargetFolder()); }

  // Contacts
  // ///////////////////////////////////////////////

  public boolean isContactsSyncEnabled() { return bool("contactsSyncEnabled", false); }
  public void setContactsSyncEnabled(boolean value) { set("contactsSyncEnabled", value); }
  /**
   * TwoWaySelectNewer when the mode has never been stored or the stored name is unknown.
   */
  public ContSyncMode getContSyncMode() { return choice("contSyncMode", ContSyncMode.TwoWaySelectNewer); }
  public void setContSyncMode(ContSyncMode value) { set("contSyncMode", value); }
  public boolean isSyncRemovedContacts() { return bool("syncRemovedContacts", false); }
  public void setSyncRemovedContacts(boolean value) { set("syncRemovedContacts", value); }
  public boolean isRestoreRemoved() { return bool("restoreRemoved", false); }
  public void setRestoreRemoved(boolean value) { set("restoreRemoved", value); }
  public boolean isSkipEmptyName() { return bool("skipEmptyName", true); }
  public void setSkipEmptyName(boolean value) { set("skipEmptyName", value); }
  public AddrBookType getAddrBookType() { return choice("addrBookType", AddrBookType.LocalMainAddressBook); }
  public void setAddrBookType(AddrBookType value) { set("addrBookType", value); }
  public boolean isAddrBookOnServer() { return bool("addrBookOnServer", false); }
  public void setAddrBookOnServer(boolean value) { set("addrBookOnServer", value); }
  public String getAddrBookServer() { return str("addrBookServer", ""); }
  public void setAddrBookServer(String value) { set("addrBookServer", value); }
  public String getAddrBookPath() { return str("addrBookPath", ""); }
  public void setAddrBookPath(String value) { set("addrBookPath", value); }
  public ContactsGroupType getContactsGroupType() { return choice("contactsGroupType", ContactsGroupType.Categories); }
  public void setContactsGroupType(ContactsGroupType value) { set("contactsGroupType", value); }
  public boolean isMoveToMyContacts() { return bool("moveToMyContacts", true); }
  public void setMoveToMyContacts(boolean value) { set("moveToMyContacts", value); }
  public boolean isSyncAllContacts() { return bool("syncAllContacts", true); }
  public void setSyncAllContacts(boolean value) { set("syncAllContacts", value); }
  public boolean isSyncNoCategory() { return bool("syncNoCategory", false); }
  public void setSyncNoCategory(boolean value) { set("syncNoCategory", value); }
  public boolean isSyncUnlistedCategories() { return bool("syncUnlistedCategories", false); }
  public void setSyncUnlistedCategories(boolean value) { set("syncUnlistedCategories", value); }
  /**
   * Never null; an unstored list reads as empty. The same holds for the two getters below.
   */
  public ArrayList<String> getCategories() { ArrayList<String> list = list("categories"); return list == null ? new ArrayList<String>() : list; }
  public void setCategories(ArrayList<String> value) { setList("categories", value); }
  public ArrayList<String> getSelectedCategories() { ArrayList<String> list = list("selectedCategories"); return list == null ? new ArrayList<String>() : list; }
  public void setSelectedCategories(ArrayList<String> value) { setList("selectedCategories", value); }
  public ArrayList<String> getGoogleGroups() { ArrayList<String> list = list("googleGroups"); return list == null ? new ArrayList<String>() : list; }
  public void setGoogleGroups(ArrayList<String> value) { setList("googleGroups", value); }
  public ContactsFirstTimeMode getContactsFirstTimeMode() { return choice("contactsFirstTimeMode", ContactsFirstTimeMode.Merge); }

  /**
   * lotusOverwrites wins over googleOverwrites; for example, (false, true, true) stores
   * LotusOverwrites and (false, false, false) stores Merge.
   */
  public void setContactsFirstTimeMode(boolean merge, boolean lotusOverwrites, boolean googleOverwrites) {
    set("contactsFirstTimeMode", lotusOverwrites ? ContactsFirstTimeMode.LotusOverwrites
        : googleOverwrites ? ContactsFirstTimeMode.GoogleOverwrites : ContactsFirstTimeMode.Merge);
  }

  /**
   * Turns true only through storeContactsSyncState.
   */
  public boolean isFirstRunDone() { return bool("firstRunDone", false); }
  /**
   * Kept in the map and read back by storeContactsSyncState.
   */
  public void setContactsSyncSucceeded(boolean value) { set("contactsSyncSucceeded", value); }

  /** After a successful contacts sync the first run counts as done; its time is kept */
  public void storeContactsSyncState() {
    // The first-run mark and time are set only after a success, so a failed first run keeps
    // isFirstRunDone false.
    if (bool("contactsSyncSucceeded", false)) {
      set("firstRunDone", true);
      set("lastContactsSyncTime", new Date());
    }
    // Saves in either case, so other changes made in memory are written too.
    save();
  }

  /** The categories used in the Notes address book chosen on the Contacts/IBM Notes page */
  public ArrayList<String> getNotesCategories() throws NotesException {
    // Opens Notes with the stored password and this object's address book settings; NotesException
    // from either call reaches the caller.
    Session session = LotusHelper.openSession(getNotesPassword(), this);
    Database book = LotusHelper.openAddressBook(session, this);
    // Case-insensitive and sorted, so "Friends" and "friends" count as one category, spelled as
    // first met.
    TreeSet<String> categories = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    // The null cutoff date and the maximum of 0 let the search return every Person document.
    DocumentCollection people = book.search("Form=\"Person\"", null, 0);
    // Walks the collection with getNextDocument until it returns null.
    for (Document person = people.getFirstDocument(); person != null; person = people.getNextDocument()) {
      categories.addAll(LotusHelper.getTextValues(person, "Categories"));
    }
    return new ArrayList<String>(categories);
  }

  // Licence and trial
  // ///////////////////////////////////////////////

  public String getProductKey() { return str("productKey", ""); }
  public void setProductKey(String value) { set("productKey", value); }
  public String getLicenseKey() { return str("licenseKey", ""); }
  public void setLicenseKey(String value) { set("licenseKey", value); }
  /** The licence belongs to the IBM Notes user */
  public String getLicenseOwner() { return getNotesUserName(); }
  /** The licence server's answer kept: the expiry ("never" or milliseconds) and its signature */
  private String[] licenseRecord() { return str("license", "").split(" "); }
  /** Registered only by an activation the licence server signed for this key and owner */
  public boolean isRegistered() {
    // An empty "license" entry splits to one element, so the check fails and the program counts as
    // unregistered.
    String[] record = licenseRecord();
    // The signature is checked against the current key and owner, so changing either one ends
    // registration without touching the stored record.
    return record.length == 2 && LicenseChecker.isGenuine(getLicenseKey(), getLicenseOwner(), record[0], record[1]);
  }
  /**
   * Trial mode is simply the absence of a valid signed licence.
   */
  public boolean isTrialMode() { return !isRegistered(); }
  public boolean isTrial() { return isTrialMode(); }
  public Date getLicenseExpiry() {
    // Null when unregistered; "never" maps to maxDate and any other value is parsed as
    // milliseconds, for example "0" gives new Date(0).
    return !isRegistered() ? null : licenseRecord()[0].equals("never") ? maxDate : new Date(Long.parseLong(licenseRecord()[0]));
  }
  public Date getExpirationDate() { return getLicenseExpiry(); }
  public boolean isAutoRenewal() { return bool("autoRenewal", false); }
  public void setLicenseActive(boolean value) { set("licenseActive", value); }
  public boolean isNotifyExpiring() { return bool("notifyExpiring", true); }
  public void setNotifyExpiring(boolean value) { set("notifyExpiring", value); }
  /**
   * The default warning lead is 14 days.
   */
  public int getNotifyDays() { return integer("notifyDays", 14); }
  public void setNotifyDays(int value) { set("notifyDays", value); }
  /** Days before the expiry at which the warning starts */
  public int getExpirationWarningDays() { return isNotifyExpiring() ? getNotifyDays() : 0; }
  /** The trial's start: defaultDate before the first sync; a value changed by hand ends the trial */
  public Date getFirstSyncDate() {
    // Read as raw text so that the absence of a mark can be told apart from a mark that fails to
    // read.
    String mark = str("firstSyncDate", null);
    // No mark means no first sync yet, so the trial start is defaultDate.
    Date start = mark == null ? defaultDate : LicenseChecker.readTrialStart(mark);
    // A mark that readTrialStart rejects gives minDate, the oldest possible start.
    return start == null ? minDate : start;
  }
  /**
   * Stores the mark that LicenseChecker.trialStart produces, which getFirstSyncDate reads back.
   */
  public void setFirstSyncDate(Date value) { set("firstSyncDate", LicenseChecker.trialStart(value)); }
  /**
   * TrialPeriod is consulted only in trial mode; for example, 0 days left counts as expired.
   */
  public boolean isTrialExpired() { return isTrialMode() && TrialPeriod.getDaysLeft(this) <= 0; }
  /** The Google label that marks mail synced during the trial */
  public String getTrialLabel() { return "MailBridge Trial"; }

  /**
   * Sends the licence key, its owner and the activation code to the licence server (through the
   * proxy of the Network page) and keeps what it answers: "OK" with the expiry in milliseconds or
   * "never" and the server's signature, else INVALID, REVOKED, FOREIGN, or EXPIRED with the date.
   * @param store Save the settings once activated
   * @return the licence's expiry; maxDate when unlimited
   */
  public Date activate(boolean store) throws Exception {
    // The proxy is set up before the connection opens, so the request below uses it.
    ProxyConfigurator.configure(this, getLicenseUrl());
    ProxyConfigurator.authenticate();
    HttpURLConnection conn = (HttpURLConnection) new URL(getLicenseUrl()).openConnection();
    // Enabling output makes HttpURLConnection send the request as a POST.
    conn.setDoOutput(true);
    // Both timeouts are 30 seconds, so a stalled server ends in an exception instead of blocking
    // forever.
    conn.setConnectTimeout(30000);
    conn.setReadTimeout(30000);
    // Each value is URL-encoded as form data; the activation code is derived from the owner
    // through formatKey.
    String request = "key=" + URLEncoder.encode(getLicenseKey(), "UTF-8") + "&owner=" + URLEncoder.encode(getLicenseOwner(), "UTF-8")
        + "&code=" + URLEncoder.encode(LicenseChecker.formatKey(getLicenseOwner(), false), "UTF-8") + "&version=" + AppInfo.VERSION;
    try (OutputStream out = conn.getOutputStream()) {
      out.write(request.getBytes(StandardCharsets.UTF_8));
    }
    // Anything other than HTTP 200 is reported as unreachable, with the message and code.
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new IOException("Can't reach the licence server: " + conn.getResponseMessage() + " (" + conn.getResponseCode() + ")");
    }
    String[] answer;
    try (InputStream in = conn.getInputStream()) {
      // Trimmed and split on runs of whitespace; an empty body gives one empty token and ends in
      // the default case.
      answer = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+");
    }
    switch (answer[0]) {
      case "OK":
        // Both the expiry and the signature must be present and verify for this key and owner
        // before anything is stored.
        if (answer.length < 3 || !LicenseChecker.isGenuine(getLicenseKey(), getLicenseOwner(), answer[1], answer[2])) {
          throw new LicenseChecker.InvalidKeyException();
        }
        set("license", answer[1] + " " + answer[2]);
        setLicenseActive(true);
        // The activated licence key is copied into productKey.
        setProductKey(getLicenseKey());
        // Without store, the licence stays in memory only until save() is called elsewhere.
        if (store) {
          save();
        }
        // Re-reads the stored record, so this returns the same value later calls of
        // getLicenseExpiry give.
        return getLicenseExpiry();
      case "REVOKED":
        throw new LicenseChecker.RevokedKeyException();
      case "FOREIGN":
        throw new LicenseChecker.ForeignKeyException();
      case "EXPIRED":
        // Passes the date text from the server, or "" when none was sent.
        throw new LicenseChecker.LicenseExpiredException(answer.length > 1 ? answer[1] : "");
      default:
        throw new LicenseChecker.InvalidKeyException();
    }
  }
}
