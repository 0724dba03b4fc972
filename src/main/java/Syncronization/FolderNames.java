package Syncronization;

import com.sun.mail.imap.IMAPFolder;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * IMAP sessions, stores and folders of the Google account, and the names of the folders.
 */
public final class FolderNames {

  /** Gmail's system folders are under this one */
  public static final String GMAIL_PREFIX = "[Gmail]/";

  private FolderNames() {
  }

  private static UnsupportedOperationException shell() {
    return new UnsupportedOperationException("[imap] FolderNames");
  }

  public static Session createSession() { throw shell(); }
  public static Store connectStore(Session session, String email, String accessToken) throws MessagingException { throw shell(); }
  public static void reset() { throw shell(); }
  public static void closeStore(Store store) throws MessagingException { throw shell(); }
  public static void ensureConnected(Store store, SyncFilesToGoogle google) throws MessagingException { throw shell(); }
  public static IMAPFolder getFolder(Store store, String name, SyncFilesToGoogle google) throws MessagingException { throw shell(); }
  public static IMAPFolder resolveFolder(Store store, IMAPFolder folder, SyncFilesToGoogle google) throws MessagingException { throw shell(); }
  public static void openFolder(Store store, IMAPFolder folder, int mode, SyncFilesToGoogle google) throws MessagingException { throw shell(); }
  public static IMAPFolder getAllMailFolder(Store store, SyncFilesToGoogle google) throws MessagingException { throw shell(); }
  public static IMAPFolder getTrashFolder(Store store, SyncFilesToGoogle google) throws MessagingException { throw shell(); }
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

  public static String toDisplayName(String name) { return getDisplayName(name); }
  public static String[] getLabels(String[] notesFolders, Settings settings) { throw shell(); }
  public static void sleep(long millis, SyncFilesToGoogle google) { throw shell(); }
}
