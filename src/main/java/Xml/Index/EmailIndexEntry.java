package Xml.Index;

import java.util.ArrayList;
import java.util.Date;

/**
 * One synced mail document in the index.
 */
public final class EmailIndexEntry {

  private static UnsupportedOperationException shell() {
    return new UnsupportedOperationException("[eml] EmailIndexEntry");
  }

  public String getUnid() { throw shell(); }
  public String getKey() { throw shell(); }
  public ArrayList<String> getFolders() { throw shell(); }
  public boolean isUnread() { throw shell(); }
  public void setUnread(boolean unread) { throw shell(); }
  public Date getDate() { throw shell(); }
  public Date getCreated() { throw shell(); }
}
