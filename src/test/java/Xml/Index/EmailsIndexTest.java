/*
 * Tests EmailsIndex, the index of synced mail by UNID kept in a file. Entries written, closed and
 * reopened from the same path come back with their fields and in both sort orders. Message-id keys
 * match ignoring case, and a later put for the same UNID updates the entry in place, keeping a
 * date it is not given.
 */
package Xml.Index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EmailsIndexTest {

  private static ArrayList<String> folders(String... names) {
    return new ArrayList<String>(Arrays.asList(names));
  }

  /**
   * Joins the map keys, the UNIDs here, so an order reads as a string such as "ABC".
   */
  private static String order(ArrayList<Map.Entry<String, EmailIndexEntry>> entries) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, EmailIndexEntry> entry : entries) {
      sb.append(entry.getKey());
    }
    return sb.toString();
  }

  @Test
  void anIndexClosedAndOpenedAgainHoldsTheSameEntriesInOrder() throws Exception {
    String path = File.createTempFile("mail_", "").getPath();
    EmailsIndex index = new EmailsIndex(path);
    index.put("A", "First & <best>", "<One@x>", new Date(3000), folders("($Inbox)", "Projects\\Alpha"), true);
    // The pauses keep the sync times apart, so BySyncTime gives put order A, B, C, while the Notes
    // dates of 3000, 1000 and 2000 ms give B, C, A.
    Thread.sleep(5);
    index.put("B", "Second", "<two@x>", new Date(1000), folders("Sent"), false);
    Thread.sleep(5);
    index.put("C", "Third", "<three@x>", new Date(2000), folders("($Inbox)"), false);
    index.close();

    EmailsIndex loaded = new EmailsIndex(path);
    assertEquals("ABC", order(loaded.getSortedEntries(EmailsIndex.SortType.BySyncTime)));
    assertEquals("BCA", order(loaded.getSortedEntries(EmailsIndex.SortType.ByLotusDate)));
    EmailIndexEntry a = loaded.getByUnid("A");
    // The subject with & < > and the folder name with a backslash survive the round trip through
    // the file unchanged.
    assertEquals("First & <best>", a.getSubject());
    assertEquals(folders("($Inbox)", "Projects\\Alpha"), a.getFolders());
    assertTrue(a.isUnread());
    assertEquals(new Date(3000), a.getDate());
    // The stored key is the message id in lowercase.
    assertEquals("<one@x>", a.getKey());
    assertEquals(3, loaded.getEntries().size());
  }

  @Test
  void keysIgnoreCaseAndUpdatesKeepWhatTheyDontChange() throws Exception {
    EmailsIndex index = new EmailsIndex(File.createTempFile("mail_", "").getPath());
    index.put("A", "Subject", "<Mixed.Case@X>", new Date(1000), folders("($Inbox)"), true);
    EmailIndexEntry entry = index.get("A");
    assertSame(entry, index.getByKey("<mixed.case@x>"));
    assertTrue(index.containsMessageId("<MIXED.CASE@X>"));
    assertFalse(index.containsMessageId(null));

    Date created = entry.getCreated();
    // The same entry object is updated, so the reference taken above sees the new values.
    index.put("A", "Subject", "<mixed.case@x>", null, folders("Archive"), false);
    assertEquals(new Date(1000), entry.getDate(), "no new Notes date keeps the old one");
    assertEquals(created, entry.getCreated());
    assertEquals(folders("Archive"), entry.getFolders());
    assertFalse(entry.isUnread());

    index.put("B", "New", "<new@x>", null, folders("Sent"), false);
    assertTrue(index.get("B").getDate() != null, "a new entry always has a date");
    index.setUnread("B", true);
    assertTrue(index.get("B").isUnread());
    index.remove("B");
    assertNull(index.getByKey("<new@x>"));
    assertFalse(index.contains("B"));
  }
}
