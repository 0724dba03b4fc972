package Syncronization;

import Utils.CommonUtils;

import com.sun.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;

/**
 * IMAP sessions, stores and folders of the Google account (XOAUTH2 with the sign-in's access
 * token; host, port and SSL from the settings), Gmail's special folders, and the names of folders:
 * the name a person sees, and the Gmail folders (labels) of mail in Notes folders.
 */
public final class FolderNames {

  private static Logger LOG = Logger.getLogger("mainlogger");

  /** Gmail's system folders are under this one */
  public static final String GMAIL_PREFIX = "[Gmail]/";

  /** Where Gmail keeps sent mail */
  public static final String SENT_FOLDER = "[Gmail]/Sent Mail";

  /** The Gmail names of the special folders, found by attribute where the server gives one */
  private static final String[] ALL_MAIL_NAMES = { "[Gmail]/All Mail", "[Google Mail]/All Mail" };
  private static final String[] TRASH_NAMES = { "[Gmail]/Trash", "[Google Mail]/Trash", "[Gmail]/Bin", "[Google Mail]/Bin" };

  /** Full names of the special folders found so far: All Mail, Trash */
  private static volatile String[] specialFolders = new String[2];

  private FolderNames() {
  }

  /** A mail session for the IMAP server of the settings */
  public static Session createSession() {
    Settings settings = new Settings();
    String protocol = settings.isImapSsl() ? "imaps" : "imap";
    Properties props = new Properties();
    props.put("mail.store.protocol", protocol);
    props.put("mail." + protocol + ".host", settings.getImapHost());
    props.put("mail." + protocol + ".port", Integer.toString(settings.getImapPort()));
    props.put("mail." + protocol + ".auth.mechanisms", "XOAUTH2");
    props.put("mail." + protocol + ".connectiontimeout", "30000");
    props.put("mail." + protocol + ".timeout", "120000");
    return Session.getInstance(props);
  }

  /** A store of the account, connected with the access token */
  public static Store connectStore(Session session, String email, String accessToken) throws MessagingException {
    String protocol = session.getProperty("mail.store.protocol");
    Store store = session.getStore(protocol);
    store.connect(session.getProperty("mail." + protocol + ".host"), Integer.parseInt(session.getProperty("mail." + protocol + ".port")),
        email, accessToken);
    return store;
  }

  /** Forgets the special folders found, so they are looked up again */
  public static void reset() {
    specialFolders = new String[2];
  }

  public static void closeStore(Store store) throws MessagingException {
    if (store != null && store.isConnected()) {
      store.close();
    }
  }

  /** Connects the store again when the connection was lost */
  public static void ensureConnected(Store store, SyncFilesToGoogle google) throws MessagingException {
    if (!store.isConnected()) {
      LOG.debug("Reconnecting IMAP store.");
      store.connect();
    }
  }

  public static IMAPFolder getFolder(Store store, String name, SyncFilesToGoogle google) throws MessagingException {
    return (IMAPFolder) store.getFolder(name);
  }

  /** The folder, created when missing (or just created by another session) */
  public static IMAPFolder resolveFolder(Store store, IMAPFolder folder, SyncFilesToGoogle google) throws MessagingException {
    if (!folder.exists() && !folder.create(Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS) && !folder.exists()) {
      throw new MessagingException("Can't create folder " + folder.getFullName());
    }
    return folder;
  }

  public static void openFolder(Store store, IMAPFolder folder, int mode, SyncFilesToGoogle google) throws MessagingException {
    if (!folder.isOpen() && (folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
      folder.open(mode);
    }
  }

  public static IMAPFolder getAllMailFolder(Store store, SyncFilesToGoogle google) throws MessagingException {
    return getSpecialFolder(store, 0, "\\All", ALL_MAIL_NAMES);
  }

  public static IMAPFolder getTrashFolder(Store store, SyncFilesToGoogle google) throws MessagingException {
    return getSpecialFolder(store, 1, "\\Trash", TRASH_NAMES);
  }

  /** The folder with the special-use attribute, else the first of Gmail's names that exists */
  private static IMAPFolder getSpecialFolder(Store store, int slot, String attribute, String[] names) throws MessagingException {
    String known = specialFolders[slot];
    if (known != null) {
      return (IMAPFolder) store.getFolder(known);
    }
    for (Folder folder : store.getDefaultFolder().list("*")) {
      if (Arrays.asList(((IMAPFolder) folder).getAttributes()).contains(attribute)) {
        specialFolders[slot] = folder.getFullName();
        return (IMAPFolder) folder;
      }
    }
    for (String name : names) {
      Folder folder = byPath(store, name);
      if (folder.exists()) {
        specialFolders[slot] = folder.getFullName();
        return (IMAPFolder) folder;
      }
    }
    throw new MessagingException("Can't find folder " + names[0]);
  }

  /** A folder by its path of "/" separated names, whatever the server's separator */
  private static Folder byPath(Store store, String path) throws MessagingException {
    String[] parts = path.split("/");
    Folder folder = store.getFolder(parts[0]);
    for (int i = 1; i < parts.length; i++) {
      folder = folder.getFolder(parts[i]);
    }
    return folder;
  }

  /** The name a person sees: "Inbox" for INBOX, Gmail's system folders without "[Gmail]/" */
  public static String getDisplayName(String name) {
    if (name == null) {
      return "";
    }
    if (name.equalsIgnoreCase("INBOX")) {
      return "Inbox";
    }
    return name.startsWith(GMAIL_PREFIX) ? name.substring(GMAIL_PREFIX.length()) : name;
  }

  public static String toDisplayName(String name) {
    return getDisplayName(name);
  }

  /**
   * The Gmail folders of mail in these Notes folders: the target folder of the settings, INBOX
   * for ($Inbox) (when "Add to Inbox" is on) and for "-INBOX-", Gmail's sent folder for "Sent",
   * Parent/Child for Parent\Child; Notes system folders have none. In the trial, the trial label.
   */
  public static String[] getLabels(String[] notesFolders, Settings settings) {
    LinkedHashSet<String> labels = new LinkedHashSet<String>();
    if (!CommonUtils.isEmpty(settings.getTargetFolder())) {
      labels.add(settings.getTargetFolder());
    }
    for (String folder : notesFolders) {
      if (folder.equals("-INBOX-") || (folder.equalsIgnoreCase("($Inbox)") && settings.isAddToInbox())) {
        labels.add("INBOX");
      }
      else if (folder.equals("Sent")) {
        labels.add(SENT_FOLDER);
      }
      else if (!folder.startsWith("(")) {
        labels.add(folder.replace('\\', '/'));
      }
    }
    if (settings.isTrialMode()) {
      labels.add(settings.getTrialLabel());
    }
    return new ArrayList<String>(labels).toArray(new String[0]);
  }

  /** Sleeps; ends early when the sync is cancelled */
  public static void sleep(long millis, SyncFilesToGoogle google) {
    long end = System.currentTimeMillis() + millis;
    try {
      while (System.currentTimeMillis() < end && (google == null || !google.shouldStop())) {
        Thread.sleep(Math.min(200, Math.max(1, end - System.currentTimeMillis())));
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
