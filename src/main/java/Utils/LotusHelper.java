package Utils;

import Syncronization.Settings;

import java.util.ArrayList;
import java.util.Date;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Access to IBM Notes: sessions, databases, items and dates.
 */
public final class LotusHelper {

  private LotusHelper() {
  }

  private static UnsupportedOperationException shell() {
    return new UnsupportedOperationException("[notes] LotusHelper");
  }

  public static void initialize() { throw shell(); }
  public static void release(boolean all) { throw shell(); }
  public static void prepareThread(boolean force) { throw shell(); }
  public static Session openSession(String password, Settings settings) throws NotesException { throw shell(); }
  public static Session createSession(String password, Settings settings) throws NotesException { return openSession(password, settings); }
  public static Database openDatabase(Session session, String server, String path) throws NotesException { throw shell(); }
  public static int getNotesVersionNumber() { throw shell(); }
  public static int getMinimumVersionNumber() { throw shell(); }
  public static int getSettingsFlag() { throw shell(); }
  public static boolean isAvailable(int feature) { throw shell(); }
  public static ArrayList<String> getItemValues(Document doc, String name) throws NotesException { throw shell(); }
  public static String getItemText(Document doc, String name) throws NotesException { throw shell(); }
  public static ArrayList<String> getTextValues(Document doc, String name) throws NotesException { throw shell(); }
  public static Date[] getDateValues(Document doc, String name) throws NotesException { throw shell(); }
  public static Date parseDate(Session session, Date date) throws NotesException { throw shell(); }
  public static Date getDocumentDate(Document doc) throws NotesException { throw shell(); }
  public static Document getPreviousDocument(DocumentCollection collection) throws NotesException { throw shell(); }
  public static boolean isValid(Document doc) { throw shell(); }
  public static Document getDocumentByUnid(Database db, String unid, boolean deleted) throws NotesException { throw shell(); }
  public static void prepareForDelete(Session session, Document doc) throws NotesException { throw shell(); }
  public static MailInfo getMailInfo(Session session) throws NotesException { throw shell(); }

  /** Where the user's mail file lives */
  public static final class MailInfo {
    public boolean isOnServer() { throw shell(); }
    public String getServer() { throw shell(); }
    public String getPath() { throw shell(); }
  }
}
