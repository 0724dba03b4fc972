/*
 * Checks how LotusDocReaderToInputStream turns a Notes memo into an EML that JavaMail can parse
 * back. It covers headers, addresses, body text, attachments, the date fallback and the Message-ID
 * key. memo() writes a document under a fixed UNID and fetches it back from the database. write()
 * converts that document with default settings and parses the full output. The boolean constructor
 * argument switches between Notes 8.5-or-later internet addresses and converted Notes names.
 */
package Syncronization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Utils.LotusHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.Session;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.NotesData;

class LotusDocReaderTest {

  /**
   * The fixed UNID lets memo() find the document it wrote, and it fixes the Message-ID derived in
   * the key test.
   */
  private static final String UNID = "0123456789ABCDEF0123456789ABCDEF";

  private NotesData data;
  private Session session;
  private Database db;

  @BeforeEach
  void setUp() throws Exception {
    data = new NotesData();
    session = LotusHelper.openSession("secret", null);
    db = LotusHelper.openDatabase(session, "Mail01", "mail/jdoe.nsf");
  }

  /**
   * Every memo goes to the same file name, so attachments placed in memo.files belong to it.
   */
  private Document memo(String... lines) throws Exception {
    // The array is one longer than the input so that slot 0 holds the $UNID line.
    String[] all = new String[lines.length + 1];
    all[0] = "$UNID: " + UNID;
    System.arraycopy(lines, 0, all, 1, lines.length);
    NotesData.write(data.mailDb(), "memo", all);
    return db.getDocumentByUNID(UNID);
  }

  private static MimeMessage parse(byte[] eml) throws Exception {
    // A session built from empty Properties is enough here because the message is only parsed,
    // never sent.
    return new MimeMessage(javax.mail.Session.getInstance(new Properties()), new ByteArrayInputStream(eml));
  }

  @Test
  void aMemoWithAnAttachmentBecomesAnEmlJavaMailReadsBack() throws Exception {
    // The empty line ends the items, and the lines after it form the body.
    Document doc = memo("Form: Memo", "Subject: Quarterly report", "From: CN=Alice Smith/O=Acme",
        "SendTo: jdoe@acme.example; CN=Bob Brown/O=Acme", "CopyTo: carol@example.com", "PostedDate: 2026-12-01 09:30",
        "", "Hi John,", "the report is attached.");
    File attachments = new File(data.mailDb(), "memo.files");
    attachments.mkdirs();
    // The bytes are arbitrary binary, including a zero and a 255, to show the attachment passes
    // through byte for byte.
    byte[] pdf = { 37, 80, 68, 70, 0, 1, 2, (byte) 255 };
    Files.write(new File(attachments, "report.pdf").toPath(), pdf);

    File whole = File.createTempFile("memo", ".eml");
    // The second output receives the message without its attachments.
    File bodyOnly = File.createTempFile("memo", "_WoAtt.eml");
    LotusDocReaderToInputStream reader = new LotusDocReaderToInputStream(Settings.getDefaults(), session, db, true);
    try (FileOutputStream out = new FileOutputStream(whole); FileOutputStream out2 = new FileOutputStream(bodyOnly)) {
      reader.write(doc, out, out2);
    }

    MimeMessage message = parse(Files.readAllBytes(whole.toPath()));
    assertEquals("Quarterly report", message.getSubject());
    // A CN=First Last/O=Org name becomes "First Last <First.Last@Org>", with spaces in the common
    // name turned into dots.
    assertEquals("Alice Smith <Alice.Smith@Acme>", message.getFrom()[0].toString());
    // Plain internet addresses pass through unchanged, Notes names are converted, and SendTo order
    // is kept.
    assertEquals("jdoe@acme.example, Bob Brown <Bob.Brown@Acme>", String.join(", ", toStrings(message.getRecipients(Message.RecipientType.TO))));
    assertEquals("carol@example.com", message.getRecipients(Message.RecipientType.CC)[0].toString());
    Multipart parts = (Multipart) message.getContent();
    // Each body line ends in a newline. The text is part 0 and the attachment is part 1.
    assertEquals("Hi John,\nthe report is attached.\n", parts.getBodyPart(0).getContent());
    Part attachment = parts.getBodyPart(1);
    assertEquals("report.pdf", attachment.getFileName());
    assertTrue(attachment.isMimeType("application/pdf"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    attachment.getDataHandler().writeTo(bytes);
    assertArrayEquals(pdf, bytes.toByteArray());

    assertEquals("Hi John,\nthe report is attached.\n", parse(Files.readAllBytes(bodyOnly.toPath())).getContent());
    // readHeaders maps each header name to all its values, so get(0) takes the first one.
    HashMap<String, ArrayList<String>> headers = LotusDocReaderToInputStream.EmlHeaderReader.readHeaders(whole.getPath());
    assertEquals(LotusDocReaderToInputStream.getEmailKey(doc), headers.get("Message-ID").get(0));
    assertEquals(UNID, headers.get("X-Lotus-UniversalID").get(0));
    assertEquals("Alice Smith <Alice.Smith@Acme>", reader.getSender(doc));
    // getRecipients joins SendTo and then CopyTo into one comma-separated string.
    assertEquals("jdoe@acme.example, Bob Brown <Bob.Brown@Acme>, carol@example.com", reader.getRecipients(doc));
  }

  private static String[] toStrings(javax.mail.Address[] addresses) {
    String[] texts = new String[addresses.length];
    for (int i = 0; i < addresses.length; i++) {
      texts[i] = addresses[i].toString();
    }
    return texts;
  }

  private MimeMessage write(Document doc, boolean isNotes85OrHigher) throws Exception {
    ByteArrayOutputStream whole = new ByteArrayOutputStream();
    // The attachment-free stream is thrown away, and only the whole message is parsed.
    new LotusDocReaderToInputStream(Settings.getDefaults(), session, db, isNotes85OrHigher).write(doc, whole, new ByteArrayOutputStream());
    return parse(whole.toByteArray());
  }

  @Test
  void theDateFallsBackFromPostedToDeliveredToTheDocumentsDate() throws Exception {
    // Without a PostedDate the DeliveredDate is used. With neither, the $Created date is used,
    // here at day precision.
    assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-11-02 08:15"),
        write(memo("Form: Memo", "DeliveredDate: 2026-11-02 08:15"), true).getSentDate());
    assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-10-05"),
        write(memo("Form: Memo", "$Created: 2026-10-05"), true).getSentDate());
  }

  @Test
  void internetAddressesAreUsedFromNotes85On() throws Exception {
    Document doc = memo("Form: Memo", "From: CN=Alice Smith/O=Acme", "INetFrom: alice@acme.example",
        "SendTo: CN=John Doe/OU=Sales/O=Acme", "InetSendTo: jdoe@acme.example");
    // With true, INetFrom and InetSendTo win over the Notes names. With false, the Notes names are
    // converted instead, and OU parts are dropped.
    assertEquals("alice@acme.example", write(doc, true).getFrom()[0].toString());
    assertEquals("jdoe@acme.example", write(doc, true).getRecipients(Message.RecipientType.TO)[0].toString());
    assertEquals("Alice Smith <Alice.Smith@Acme>", write(doc, false).getFrom()[0].toString());
    assertEquals("John Doe <John.Doe@Acme>", write(doc, false).getRecipients(Message.RecipientType.TO)[0].toString());
  }

  @Test
  void specialCharactersSurviveInSubjectsAndFileNames() throws Exception {
    // The backslash-escaped semicolon in the item text comes out as a plain semicolon, and the
    // non-ASCII characters survive header encoding.
    Document doc = memo("Form: Memo", "Subject: Grüße \\; «Zürich» & <more>");
    File attachments = new File(data.mailDb(), "memo.files");
    attachments.mkdirs();
    Files.write(new File(attachments, "Präsentation 1.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));

    MimeMessage message = write(doc, true);
    assertEquals("Grüße ; «Zürich» & <more>", message.getSubject());
    // decodeText undoes the RFC 2047 encoding that the non-ASCII file name needed in the header.
    assertEquals("Präsentation 1.txt", javax.mail.internet.MimeUtility.decodeText(((Multipart) message.getContent()).getBodyPart(1).getFileName()));
  }

  @Test
  void theKeyIsTheMemosOwnMessageIdOrOneMadeFromItsUnid() throws Exception {
    // Without a $MessageID, the key is the lower-cased UNID in angle brackets with a fixed domain.
    assertEquals("<0123456789abcdef0123456789abcdef@notes.mailbridge>", LotusDocReaderToInputStream.getEmailKey(memo("Form: Memo")));
    Document own = memo("Form: Memo", "$MessageID: <OF12AB.34CD@Acme.example>");
    // An existing $MessageID is used as it is, case included, and it also becomes the EML's
    // Message-ID.
    assertEquals("<OF12AB.34CD@Acme.example>", LotusDocReaderToInputStream.getEmailKey(own), "its case is kept");
    assertEquals("<OF12AB.34CD@Acme.example>", write(own, true).getMessageID());
  }
}
