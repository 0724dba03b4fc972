package Utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Syncronization.Settings;

import java.text.SimpleDateFormat;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.NotesData;

class LotusHelperTest {

  private NotesData data;
  private Settings settings;

  @BeforeEach
  void setUp() throws Exception {
    data = new NotesData();
    // The settings come from getDefaults and not from a file, so the session and the address book
    // choice start from the defaults.
    settings = Settings.getDefaults();
  }

  private Database mail(Session session) throws NotesException {
    return LotusHelper.openDatabase(session, "CN=Mail01/O=Acme", "mail/jdoe.nsf");
  }

  @Test
  void sessionsNeedTheIdPasswordAndNameTheUser() throws Exception {
    // The password check is case-sensitive: "Secret" fails where "secret" opens the session.
    assertThrows(NotesException.class, () -> LotusHelper.openSession("Secret", settings));
    Session session = LotusHelper.openSession("secret", settings);
    assertEquals("John Doe", settings.getNotesUserName());
    // 901 comes from the Release 9.0.1FP10 line that NotesData puts in notes.ini.
    assertEquals(901, LotusHelper.getNotesVersionNumber());
    assertTrue(LotusHelper.getNotesVersionNumber() >= LotusHelper.getMinimumVersionNumber());
    assertEquals(LotusHelper.FLAG_NOTES85, LotusHelper.getSettingsFlag());
    assertThrows(NotesException.class, () -> LotusHelper.openDatabase(session, "", "mail/missing.nsf"));

    LotusHelper.MailInfo info = LotusHelper.getMailInfo(session);
    assertTrue(info.isOnServer());
    assertEquals("Mail01/Acme", info.getServer());
    assertEquals("mail/jdoe.nsf", info.getPath());
  }

  @Test
  void documentDatesFallBackFromDeliveredToPostedToCreated() throws Exception {
    // The three documents cover each step of the date fallback: DeliveredDate wins over
    // PostedDate, PostedDate applies when there is no DeliveredDate, and $Created applies only
    // when neither is set.
    NotesData.write(data.mailDb(), "both", "Form: Memo", "PostedDate: 2026-01-02 10:00", "DeliveredDate: 2026-01-03 11:00");
    NotesData.write(data.mailDb(), "posted", "Form: Memo", "PostedDate: 2026-01-02 10:00");
    NotesData.write(data.mailDb(), "draft", "Form: Memo", "$Created: 2026-01-01", "Subject: 2026 plans");
    Database db = mail(LotusHelper.openSession("secret", settings));
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    assertEquals("2026-01-03 11:00", format.format(LotusHelper.getDocumentDate(db.getDocumentByUNID(md5("both")))));
    Document posted = db.getDocumentByUNID(md5("posted"));
    assertEquals("2026-01-02 10:00", format.format(LotusHelper.getDocumentDate(posted)));
    assertTrue(LotusHelper.isSentMemo(posted), "posted and never delivered");
    Document draft = db.getDocumentByUNID(md5("draft"));
    assertEquals("2026-01-01 00:00", format.format(LotusHelper.getDocumentDate(draft)));
    assertFalse(LotusHelper.isSentMemo(draft));
    // Subject holds text that begins with a year, yet getDateValues still gives null for it.
    assertNull(LotusHelper.getDateValues(draft, "Subject"), "text is no date");
    assertNull(LotusHelper.getItemText(draft, "Encrypt"), "a missing item has no text");
    assertTrue(LotusHelper.getTextValues(draft, "ExcludeFromView").isEmpty());
  }

  @Test
  void aDocumentInTheTrashCountsAsMissingUnlessAskedFor() throws Exception {
    NotesData.write(data.mailDb(), "trashed", "Form: Memo", "$Folders: ($Trash)");
    Database db = mail(LotusHelper.openSession("secret", settings));
    // The third argument decides whether a document in ($Trash) is returned; a UNID with no
    // document gives null either way.
    assertNull(LotusHelper.getDocumentByUnid(db, md5("trashed"), false));
    assertNotNull(LotusHelper.getDocumentByUnid(db, md5("trashed"), true));
    assertNull(LotusHelper.getDocumentByUnid(db, md5("nothing"), true));
  }

  @Test
  void theAddressBookIsTheOneTheContactsPageChooses() throws Exception {
    NotesData.write(data.addressBook(), "alice", "Form: Person");
    NotesData.write(data.mailDb(), "carol", "Form: Person");
    Session session = LotusHelper.openSession("secret", settings);

    // The defaults open the local names.nsf. MailDatabase switches to the mail file, and
    // ManualDatabase uses the server and path set below.
    assertEquals("names.nsf", LotusHelper.openAddressBook(session, settings).getFilePath());
    settings.setAddrBookType(Settings.AddrBookType.MailDatabase);
    assertEquals("mail/jdoe.nsf", LotusHelper.openAddressBook(session, settings).getFilePath());
    settings.setAddrBookType(Settings.AddrBookType.ManualDatabase);
    settings.setAddrBookOnServer(true);
    settings.setAddrBookServer("Mail01/Acme");
    settings.setAddrBookPath("mail\\jdoe.nsf");
    assertEquals("Mail01/Acme", LotusHelper.openAddressBook(session, settings).getServer());
  }

  /** The UNID the stand-in gives a document file without its own */
  static String md5(String name) throws Exception {
    // Formats the MD5 digest of the UTF-8 name as uppercase hex padded to 32 digits. Signum 1
    // keeps the number positive and %032X restores dropped leading zeros, so a digest starting
    // with byte 0x0A still starts with "0A".
    return String.format("%032X", new java.math.BigInteger(1,
        java.security.MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"))));
  }
}
