package Xml.Index;

import java.util.ArrayList;
import java.util.Date;

/**
 * One synced mail document: its UNID, key (the Message-ID in lower case), subject, Message-ID,
 * folders, unread flag, the Notes document's last-modified time, and when the entry was created
 * and last synced.
 */
public final class EmailIndexEntry {

  private final String unid;
  private final String messageId;
  private String subject;
  private ArrayList<String> folders;
  private volatile boolean unread;
  private volatile Date date;
  private final Date created;
  private Date synced;

  EmailIndexEntry(String unid, String messageId, String subject, ArrayList<String> folders, boolean unread, Date date,
      Date created, Date synced) {
    this.unid = unid;
    this.messageId = messageId;
    this.subject = subject;
    this.folders = folders;
    this.unread = unread;
    this.date = date;
    this.created = created;
    this.synced = synced;
  }

  void update(String subject, ArrayList<String> folders, boolean unread, Date date) {
    this.subject = subject;
    this.folders = folders;
    this.unread = unread;
    this.date = date == null ? this.date : date;
    this.synced = new Date();
  }

  public String getUnid() { return unid; }
  public String getKey() { return messageId.toLowerCase(); }
  public String getMessageId() { return messageId; }
  public String getSubject() { return subject; }
  public ArrayList<String> getFolders() { return new ArrayList<String>(folders); }
  public boolean isUnread() { return unread; }
  public void setUnread(boolean unread) { this.unread = unread; }
  /** The Notes document's last-modified time when it was synced */
  public Date getDate() { return date; }
  public void setDate(Date date) { this.date = date; }
  public Date getCreated() { return created; }
  public Date getSynced() { return synced; }
}
