package Xml.Index;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The index of synced mail, an XML file.
 */
public final class EmailsIndex {

  public enum SortType { BySyncTime, ByLotusDate }

  public EmailsIndex(String path) {
    throw new UnsupportedOperationException("[eml] EmailsIndex");
  }

  private static UnsupportedOperationException shell() {
    return new UnsupportedOperationException("[eml] EmailsIndex");
  }

  public ArrayList<Map.Entry<String, EmailIndexEntry>> getSortedEntries(SortType type) { throw shell(); }
  public Map<String, EmailIndexEntry> getEntries() { throw shell(); }
  public EmailIndexEntry getByKey(String key) { throw shell(); }
  public EmailIndexEntry getByUnid(String unid) { throw shell(); }
  public EmailIndexEntry get(String unid) { throw shell(); }
  public boolean contains(String unid) { throw shell(); }
  public boolean containsMessageId(String messageId) { throw shell(); }
  public void put(String unid, String subject, String messageId, Date lotusDate, ArrayList<String> folders, boolean unread) { throw shell(); }
  public void setUnread(String unid, boolean unread) { throw shell(); }
  public void remove(String unid) { throw shell(); }
  public void close() { throw shell(); }
}
