package Syncronization;

import Utils.CommonUtils;
import Utils.LotusHelper;
import Utils.license.LicenseChecker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Writes a Notes memo as an EML file (a MIME message): From, To, Cc, Bcc, Date, Subject, its
 * Message-ID and X-Lotus-UniversalID headers, the body text and the attachments. Notes 8.5 and
 * higher keep the Internet addresses of sender and recipients (INetFrom, InetSendTo...) beside
 * the Notes names; those are used when the reader is told the client is that recent. In the trial,
 * each message carries the trial mark.
 */
public final class LotusDocReaderToInputStream {

  /** The domain of the Message-IDs made from UNIDs */
  private static final String ID_DOMAIN = "notes.mailbridge";

  private final Settings settings;
  private final boolean isNotes85OrHigher;
  private final javax.mail.Session mailSession = javax.mail.Session.getInstance(new Properties());

  public LotusDocReaderToInputStream(Settings settings, Session session, Database db, boolean isNotes85OrHigher) {
    this.settings = settings;
    this.isNotes85OrHigher = isNotes85OrHigher;
  }

  /** Writes the memo whole, and again without its attachments */
  public void write(Document doc, OutputStream withAttachments, OutputStream withoutAttachments) throws Exception {
    build(doc, true).writeTo(withAttachments);
    build(doc, false).writeTo(withoutAttachments);
  }

  private MimeMessage build(Document doc, boolean attachments) throws MessagingException, NotesException, IOException {
    String messageId = getEmailKey(doc);
    MimeMessage message = new MimeMessage(mailSession) {
      @Override
      protected void updateMessageID() throws MessagingException {
        setHeader("Message-ID", messageId);
      }
    };
    message.setFrom(toAddress(first(addresses(doc, "From", "INetFrom"))));
    message.setRecipients(Message.RecipientType.TO, toAddresses(addresses(doc, "SendTo", "InetSendTo")));
    message.setRecipients(Message.RecipientType.CC, toAddresses(addresses(doc, "CopyTo", "InetCopyTo")));
    message.setRecipients(Message.RecipientType.BCC, toAddresses(addresses(doc, "BlindCopyTo", "InetBlindCopyTo")));
    message.setSentDate(getDate(doc));
    String subject = LotusHelper.getItemText(doc, "Subject");
    message.setSubject(subject == null ? "" : subject, "UTF-8");
    message.setHeader("X-Lotus-UniversalID", doc.getUniversalID());
    if (settings.isTrialMode() && LicenseChecker.getTrialHeader() != null) {
      message.setHeader(LicenseChecker.getTrialHeader(), LicenseChecker.trialMark(settings));
    }

    String body = LotusHelper.getItemText(doc, "Body");
    MimeBodyPart text = new MimeBodyPart();
    text.setText(body == null ? "" : body, "UTF-8");
    MimeMultipart multipart = new MimeMultipart();
    multipart.addBodyPart(text);
    if (attachments) {
      for (EmbeddedObject object : doc.getEmbeddedObjects()) {
        MimeBodyPart part = new MimeBodyPart();
        String type = URLConnection.guessContentTypeFromName(object.getName());
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(read(object), type == null ? "application/octet-stream" : type)));
        part.setFileName(MimeUtility.encodeText(object.getName(), "UTF-8", null));
        part.setDisposition(MimeBodyPart.ATTACHMENT);
        multipart.addBodyPart(part);
      }
    }
    if (multipart.getCount() > 1) {
      message.setContent(multipart);
    }
    else {
      message.setText(body == null ? "" : body, "UTF-8");
    }
    message.saveChanges();
    return message;
  }

  private static byte[] read(EmbeddedObject object) throws NotesException, IOException {
    try (InputStream in = object.getInputStream()) {
      return in.readAllBytes();
    }
  }

  /** When it was sent, else when it arrived, else the document's date */
  private static Date getDate(Document doc) throws NotesException {
    for (String item : new String[] { "PostedDate", "DeliveredDate" }) {
      Date[] dates = LotusHelper.getDateValues(doc, item);
      if (dates != null) {
        return dates[0];
      }
    }
    return LotusHelper.getDocumentDate(doc);
  }

  /** The addresses of an item: its Internet twin's on Notes 8.5 and higher, where it has one */
  private ArrayList<String> addresses(Document doc, String item, String internetItem) throws NotesException {
    ArrayList<String> values = isNotes85OrHigher ? LotusHelper.getTextValues(doc, internetItem) : new ArrayList<String>();
    return values.isEmpty() ? LotusHelper.getTextValues(doc, item) : values;
  }

  private static String first(ArrayList<String> values) {
    return values.isEmpty() ? "" : values.get(0);
  }

  /**
   * An Internet address as it is, a Notes name (CN=Alice Smith/O=Acme) as "Alice Smith"
   * &lt;Alice.Smith@Acme&gt;; null when empty.
   */
  static InternetAddress toAddress(String value) throws UnsupportedEncodingException {
    if (value.isEmpty()) {
      return null;
    }
    try {
      if (value.contains("@")) {
        return new InternetAddress(value, false);
      }
    }
    catch (AddressException e) {
      // a Notes name with an @ domain suffix, handled below
    }
    String abbreviated = value.replaceAll("@.*$", "").replaceAll("(^|/)[A-Za-z]{1,2}=", "$1");
    String[] parts = abbreviated.split("/");
    String domain = parts.length > 1 ? parts[parts.length - 1] : "notes";
    return new InternetAddress(parts[0].trim().replaceAll("\\s+", ".") + "@" + domain.replaceAll("\\s+", ""), parts[0].trim(), "UTF-8");
  }

  private static InternetAddress[] toAddresses(ArrayList<String> values) throws UnsupportedEncodingException {
    ArrayList<InternetAddress> addresses = new ArrayList<InternetAddress>();
    for (String value : values) {
      InternetAddress address = toAddress(value);
      if (address != null) {
        addresses.add(address);
      }
    }
    return addresses.isEmpty() ? null : addresses.toArray(new InternetAddress[0]);
  }

  public String getSender(Document doc) throws NotesException {
    try {
      InternetAddress from = toAddress(first(addresses(doc, "From", "INetFrom")));
      return from == null ? "" : from.toUnicodeString();
    }
    catch (UnsupportedEncodingException e) {
      return first(addresses(doc, "From", "INetFrom"));
    }
  }

  /** The To and Cc recipients, comma separated */
  public String getRecipients(Document doc) throws NotesException {
    ArrayList<String> recipients = new ArrayList<String>();
    for (String[] items : new String[][] { { "SendTo", "InetSendTo" }, { "CopyTo", "InetCopyTo" } }) {
      try {
        InternetAddress[] addresses = toAddresses(addresses(doc, items[0], items[1]));
        for (InternetAddress address : addresses == null ? new InternetAddress[0] : addresses) {
          recipients.add(address.toUnicodeString());
        }
      }
      catch (UnsupportedEncodingException e) {
        recipients.addAll(addresses(doc, items[0], items[1]));
      }
    }
    return String.join(", ", recipients);
  }

  /** The memo's Message-ID: its own ($MessageID) where it has one, else one made from the UNID */
  public static String getEmailKey(Document doc) throws NotesException {
    String own = LotusHelper.getItemText(doc, "$MessageID");
    if (!CommonUtils.isEmpty(own) && own.trim().matches("<[^<>\\s]+@[^<>\\s]+>")) {
      return own.trim();
    }
    return "<" + doc.getUniversalID().toLowerCase() + "@" + ID_DOMAIN + ">";
  }

  /** Reads the headers of EML files */
  public static final class EmlHeaderReader {

    private EmlHeaderReader() {
    }

    /** Every header of the file: name -> its values, unfolded, in order */
    public static HashMap<String, ArrayList<String>> readHeaders(String path) throws IOException {
      HashMap<String, ArrayList<String>> headers = new HashMap<String, ArrayList<String>>();
      try (InputStream in = new FileInputStream(path)) {
        Enumeration<Header> all = new InternetHeaders(in).getAllHeaders();
        while (all.hasMoreElements()) {
          Header header = all.nextElement();
          headers.computeIfAbsent(header.getName(), name -> new ArrayList<String>()).add(MimeUtility.unfold(header.getValue()).trim());
        }
      }
      catch (MessagingException e) {
        throw new IOException("Can't read headers of " + path + ": " + e.getMessage(), e);
      }
      return headers;
    }
  }
}
