/*
 * Keeps one EmailIndexEntry per Notes UNID in insertion order, loading them from an XML file in
 * the constructor and writing them all back in close(). Callers look entries up by UNID or by
 * Message-ID, add or refresh them with put() after a document is synced, and read sorted or copied
 * views. Every method that touches the map is synchronized on the index, and get() and
 * containsMessageId() reach it only through synchronized methods. The file is written only by
 * close(), so changes made after the last close() stay in memory.
 */
package Xml.Index;

import Utils.CommonUtils;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The index of synced mail, keyed by UNID: an XML file loaded when constructed and written by
 * close().
 * <pre>
 * &lt;index&gt;
 *   &lt;email unid="..." messageId="..." subject="..." unread="false" date="ms" created="ms" synced="ms"&gt;
 *     &lt;folder&gt;($Inbox)&lt;/folder&gt;
 *   &lt;/email&gt;
 * &lt;/index&gt;
 * </pre>
 */
public final class EmailsIndex {

  /**
   * Logger named "mainlogger"; close() reports write failures here.
   */
  private static Logger LOG = Logger.getLogger("mainlogger");

  public enum SortType { BySyncTime, ByLotusDate }

  private final File file;
  /**
   * LinkedHashMap keeps file order, and replacing the entry of an existing UNID keeps that UNID's
   * place, so close() writes entries in first-seen order.
   */
  private final Map<String, EmailIndexEntry> entries = new LinkedHashMap<String, EmailIndexEntry>();

  public EmailsIndex(String path) throws Exception {
    // "mail/index" becomes "mail/index.xml"; a path already ending in ".xml" is kept as is.
    file = new File(path.endsWith(".xml") ? path : path + ".xml");
    if (!file.isFile()) {
      // With no file the index starts empty, and close() later creates the file.
      return;
    }
    // getElementsByTagName matches email elements at any depth, in document order.
    NodeList emails = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("email");
    for (int i = 0; i < emails.getLength(); i++) {
      Element email = (Element) emails.item(i);
      ArrayList<String> folders = new ArrayList<String>();
      NodeList folderNodes = email.getElementsByTagName("folder");
      for (int k = 0; k < folderNodes.getLength(); k++) {
        folders.add(folderNodes.item(k).getTextContent());
      }
      EmailIndexEntry entry = new EmailIndexEntry(email.getAttribute("unid"), email.getAttribute("messageId"),
          email.getAttribute("subject"), folders, Boolean.parseBoolean(email.getAttribute("unread")), time(email, "date"),
          time(email, "created"), time(email, "synced"));
      // A UNID repeated in the file ends with the later element's values, at the first one's
      // position.
      entries.put(entry.getUnid(), entry);
    }
  }

  private static Date time(Element element, String name) {
    // A missing or non-numeric attribute makes Long.parseLong throw NumberFormatException, which
    // ends the constructor.
    return new Date(Long.parseLong(element.getAttribute(name)));
  }

  /** The entries keyed by UNID, the oldest first by the sync time or by the Notes date */
  public synchronized ArrayList<Map.Entry<String, EmailIndexEntry>> getSortedEntries(SortType type) {
    ArrayList<Map.Entry<String, EmailIndexEntry>> sorted = new ArrayList<Map.Entry<String, EmailIndexEntry>>();
    for (EmailIndexEntry entry : entries.values()) {
      sorted.add(new AbstractMap.SimpleEntry<String, EmailIndexEntry>(entry.getUnid(), entry));
    }
    // Dates compare ascending, so the oldest comes first; List.sort is stable, so entries with
    // equal times keep insertion order.
    sorted.sort(Comparator.comparing(entry -> type == SortType.BySyncTime ? entry.getValue().getSynced() : entry.getValue().getDate()));
    return sorted;
  }

  /** A copy of the entries keyed by UNID */
  public synchronized Map<String, EmailIndexEntry> getEntries() {
    // Only the map is copied; the entries are the same objects, so setUnread on one of them
    // changes the index too.
    return new HashMap<String, EmailIndexEntry>(entries);
  }

  /** The entry of a key; keys ignore case */
  public synchronized EmailIndexEntry getByKey(String key) {
    // A linear scan in insertion order; of two entries whose Message-IDs differ only by case, the
    // first wins. A null key matches nothing and gives null.
    for (EmailIndexEntry entry : entries.values()) {
      if (entry.getKey().equalsIgnoreCase(key)) {
        return entry;
      }
    }
    return null;
  }

  public synchronized EmailIndexEntry getByUnid(String unid) {
    return entries.get(unid);
  }

  public EmailIndexEntry get(String unid) {
    return getByUnid(unid);
  }

  public synchronized boolean contains(String unid) {
    return entries.containsKey(unid);
  }

  public boolean containsMessageId(String messageId) {
    // Null is answered false here without a scan.
    return messageId != null && getByKey(messageId) != null;
  }

  /**
   * Adds or updates the entry of a synced document. A null Notes date keeps the one known, or,
   * for a new entry, takes the sync time.
   */
  public synchronized void put(String unid, String subject, String messageId, Date lotusDate, ArrayList<String> folders,
      boolean unread) {
    EmailIndexEntry entry = entries.get(unid);
    // Message-IDs compare ignoring case, so "<A@x>" and "<a@X>" count as the same mail and the
    // entry is updated in place; a different Message-ID under the same UNID replaces the entry but
    // keeps its created time.
    if (entry == null || !entry.getMessageId().equalsIgnoreCase(messageId)) {
      Date now = new Date();
      // The folders list is copied, so later changes to the caller's list do not reach the index.
      entries.put(unid, new EmailIndexEntry(unid, messageId, subject, new ArrayList<String>(folders), unread,
          lotusDate == null ? now : lotusDate, entry == null ? now : entry.getCreated(), now));
    }
    else {
      // update() keeps the old date when lotusDate is null and stamps the sync time with now.
      entry.update(subject, new ArrayList<String>(folders), unread, lotusDate);
    }
  }

  public synchronized void setUnread(String unid, boolean unread) {
    EmailIndexEntry entry = entries.get(unid);
    if (entry != null) {
      entry.setUnread(unread);
    }
  }

  public synchronized void remove(String unid) {
    entries.remove(unid);
  }

  /** Writes the index file */
  public synchronized void close() {
    try {
      Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = xml.createElement("index");
      xml.appendChild(root);
      // Each entry becomes one email element with its times as epoch milliseconds, the form time()
      // parses back.
      for (EmailIndexEntry entry : entries.values()) {
        Element email = xml.createElement("email");
        email.setAttribute("unid", entry.getUnid());
        email.setAttribute("messageId", entry.getMessageId());
        // A null subject is written as "", so after reloading it reads back as "" rather than
        // null.
        email.setAttribute("subject", entry.getSubject() == null ? "" : entry.getSubject());
        email.setAttribute("unread", Boolean.toString(entry.isUnread()));
        email.setAttribute("date", Long.toString(entry.getDate().getTime()));
        email.setAttribute("created", Long.toString(entry.getCreated().getTime()));
        email.setAttribute("synced", Long.toString(entry.getSynced().getTime()));
        for (String folder : entry.getFolders()) {
          email.appendChild(xml.createElement("folder")).setTextContent(folder);
        }
        root.appendChild(email);
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // Overwrites the whole file; the entries stay in memory, so the index can still be used and
      // closed again.
      transformer.transform(new DOMSource(xml), new StreamResult(file));
    }
    catch (Exception e) {
      // Failures are logged, not thrown, so callers of close() cannot tell whether the file was
      // written.
      LOG.error("Can't write the index " + file + ": " + CommonUtils.getErrorMessage(e), e);
    }
  }
}
