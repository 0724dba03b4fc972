package Utils;

import Syncronization.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

import org.apache.log4j.Logger;

/**
 * Access to IBM Notes: threads prepared for Notes calls, sessions opened with the user's
 * password, databases by server and path, and the reading of items and dates.
 */
public final class LotusHelper {

  private static Logger LOG = Logger.getLogger("mainlogger");

  /** Version number of Notes 8.5 (release times 100) */
  private static final int MINIMUM_VERSION = 850;

  /** Flag of getSettingsFlag: the verified client is Notes 8.5 or higher */
  public static final int FLAG_NOTES85 = 1;

  private static final ThreadLocal<Boolean> threadReady = new ThreadLocal<Boolean>();
  /** The sessions opened, with the thread that opened each */
  private static final Map<Session, Thread> sessions = new LinkedHashMap<Session, Thread>();
  private static volatile Session lastSession = null;

  private LotusHelper() {
  }

  public static void initialize() {
    prepareThread(false);
  }

  /** Prepares this thread for Notes calls, once unless forced */
  public static void prepareThread(boolean force) {
    if (force || threadReady.get() == null) {
      NotesThread.sinitThread();
      threadReady.set(Boolean.TRUE);
    }
  }

  /** Recycles the sessions of this thread (of every thread when all) and ends its Notes calls */
  public static void release(boolean all) {
    synchronized (sessions) {
      for (java.util.Iterator<Map.Entry<Session, Thread>> it = sessions.entrySet().iterator(); it.hasNext();) {
        Map.Entry<Session, Thread> entry = it.next();
        if (all || entry.getValue() == Thread.currentThread()) {
          try {
            entry.getKey().recycle();
          }
          catch (NotesException e) {
            LOG.debug("Can't recycle session: " + e.text);
          }
          it.remove();
        }
      }
    }
    if (threadReady.get() != null) {
      NotesThread.stermThread();
      threadReady.remove();
    }
  }

  /** A session of the Notes user; its common name becomes the settings' Notes user name */
  public static Session openSession(String password, Settings settings) throws NotesException {
    prepareThread(false);
    Session session = NotesFactory.createSession((String) null, (String) null, password);
    synchronized (sessions) {
      sessions.put(session, Thread.currentThread());
    }
    lastSession = session;
    if (settings != null) {
      settings.setNotesUserName(session.getCommonUserName());
    }
    return session;
  }

  public static Session createSession(String password, Settings settings) throws NotesException {
    return openSession(password, settings);
  }

  /** The database at that server ("" for this workstation) and path */
  public static Database openDatabase(Session session, String server, String path) throws NotesException {
    Database db = session.getDatabase(server == null ? "" : server.trim(), path == null ? "" : path.trim());
    if (db == null) {
      throw new NotesException(4060, "Database " + server + "!!" + path + " has not been opened yet");
    }
    return db;
  }

  /** The release of the last session's Notes as a number: Release 9.0.1 is 901; 0 without a session */
  public static int getNotesVersionNumber() {
    try {
      Matcher version = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(lastSession == null ? "" : lastSession.getNotesVersion());
      if (version.find()) {
        return Integer.parseInt(version.group(1)) * 100 + Integer.parseInt(version.group(2)) * 10
            + (version.group(3) == null ? 0 : Integer.parseInt(version.group(3)));
      }
    }
    catch (NotesException e) {
      LOG.debug("Can't read Notes version: " + e.text);
    }
    return 0;
  }

  public static int getMinimumVersionNumber() {
    return MINIMUM_VERSION;
  }

  /** The flags of the Notes client last used (FLAG_NOTES85) */
  public static int getSettingsFlag() {
    return getNotesVersionNumber() >= MINIMUM_VERSION ? FLAG_NOTES85 : 0;
  }

  /** True when a Notes session is open at that version number or higher (-1: any) */
  public static boolean isAvailable(int minimumVersion) {
    return lastSession != null && getNotesVersionNumber() >= minimumVersion;
  }

  /** The values of an item as text; empty when missing */
  public static ArrayList<String> getItemValues(Document doc, String name) throws NotesException {
    ArrayList<String> values = new ArrayList<String>();
    Vector<?> items = doc.getItemValue(name);
    for (Object value : items == null ? new Vector<Object>() : items) {
      values.add(value == null ? "" : value.toString());
    }
    return values;
  }

  /** The values of an item joined by ", "; null when missing */
  public static String getItemText(Document doc, String name) throws NotesException {
    return doc.hasItem(name) ? String.join(", ", getItemValues(doc, name)) : null;
  }

  /** The non-empty values of an item */
  public static ArrayList<String> getTextValues(Document doc, String name) throws NotesException {
    ArrayList<String> values = getItemValues(doc, name);
    values.removeIf(String::isEmpty);
    return values;
  }

  /** The dates of an item; null when it holds none */
  public static Date[] getDateValues(Document doc, String name) throws NotesException {
    ArrayList<Date> dates = new ArrayList<Date>();
    Vector<?> items = doc.getItemValue(name);
    for (Object value : items == null ? new Vector<Object>() : items) {
      if (value instanceof DateTime) {
        dates.add(((DateTime) value).toJavaDate());
      }
    }
    return dates.isEmpty() ? null : dates.toArray(new Date[0]);
  }

  /** The date as Notes keeps it */
  public static Date parseDate(Session session, Date date) throws NotesException {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    return session.createDateTime(calendar).toJavaDate();
  }

  /** When the mail arrived or was sent, else when the document was created */
  public static Date getDocumentDate(Document doc) throws NotesException {
    for (String item : new String[] { "DeliveredDate", "PostedDate" }) {
      Date[] dates = getDateValues(doc, item);
      if (dates != null) {
        return dates[0];
      }
    }
    return doc.getCreated().toJavaDate();
  }

  /** True for a memo that was sent from this mail file: posted, never delivered, not hidden from Sent */
  public static boolean isSentMemo(Document doc) throws NotesException {
    return getDateValues(doc, "DeliveredDate") == null && getDateValues(doc, "PostedDate") != null
        && !getTextValues(doc, "ExcludeFromView").contains("S");
  }

  public static Document getPreviousDocument(DocumentCollection collection) throws NotesException {
    return collection.getPrevDocument();
  }

  public static boolean isValid(Document doc) {
    try {
      return doc != null && !doc.isDeleted();
    }
    catch (NotesException e) {
      return false;
    }
  }

  /** The document, or null when missing; a document in the Trash counts as missing unless asked for */
  public static Document getDocumentByUnid(Database db, String unid, boolean inTrash) throws NotesException {
    try {
      Document doc = db.getDocumentByUNID(unid);
      return inTrash || !doc.getFolderReferences().contains("($Trash)") ? doc : null;
    }
    catch (NotesException e) {
      return null;
    }
  }

  /** A document about to be removed no longer counts as unread */
  public static void prepareForDelete(Session session, Document doc) throws NotesException {
    doc.markRead(session.getUserName());
  }

  /** The user's mail file from the MailServer and MailFile values of notes.ini */
  public static MailInfo getMailInfo(Session session) throws NotesException {
    String server = session.getEnvironmentString("MailServer", true).trim();
    if (!server.isEmpty()) {
      Name name = session.createName(server);
      server = name.getAbbreviated();
      name.recycle();
    }
    return new MailInfo(server, session.getEnvironmentString("MailFile", true).trim());
  }

  /** The address book chosen on the Contacts/IBM Notes page */
  public static Database openAddressBook(Session session, Settings settings) throws NotesException {
    switch (settings.getAddrBookType()) {
      case MailDatabase:
        MailInfo mail = getMailInfo(session);
        return openDatabase(session, mail.getServer(), mail.getPath());
      case ManualDatabase:
        return openDatabase(session, settings.isAddrBookOnServer() ? settings.getAddrBookServer() : "", settings.getAddrBookPath());
      default:
        return openDatabase(session, "", "names.nsf");
    }
  }

  /** Where the user's mail file lives */
  public static final class MailInfo {
    private final String server;
    private final String path;

    MailInfo(String server, String path) {
      this.server = server;
      this.path = path;
    }

    public boolean isOnServer() {
      return !server.isEmpty();
    }

    public String getServer() {
      return server;
    }

    public String getPath() {
      return path;
    }
  }
}
