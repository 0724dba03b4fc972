package testsupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A Notes data folder for the Notes stand-in: John Doe (password "secret"), his mail file
 * mail/jdoe.nsf on Mail01 and his local address book names.nsf.
 */
public final class NotesData {

  public final File root;

  public NotesData() throws IOException {
    root = Files.createTempDirectory("notesdata").toFile();
    write(root, "user.id", "Name=CN=John Doe/O=Acme", "Password=secret");
    write(root, "notes.ini", "[Notes]", "MailServer=CN=Mail01/O=Acme", "MailFile=mail/jdoe.nsf", "Directory=" + root,
        "NotesProgram=/opt/notes", "Timezone=-1", "DST=1", "DSTLAW=3,-1,1,10,-1,1", "NotesVersion=Release 9.0.1FP10");
    mailDb().mkdirs();
    addressBook().mkdirs();
    System.setProperty("notes.data", root.getAbsolutePath());
  }

  public File mailDb() {
    return new File(root, "servers/Mail01/mail/jdoe.nsf");
  }

  public File addressBook() {
    return new File(root, "names.nsf");
  }

  /** Writes NAME.txt (or NAME when it has an extension) into the folder */
  public static File write(File folder, String name, String... lines) throws IOException {
    File file = new File(folder, name.contains(".") ? name : name + ".txt");
    Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Replaces text in a document file the way Notes changes folders and read marks: its date stays */
  public static void edit(File file, String from, String to) throws IOException {
    long time = file.lastModified();
    String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    file.setLastModified(time);
  }

  /** A mail memo delivered yesterday, in these folders ("a; b"), read by John Doe when read */
  public File memo(String name, String subject, String folders, boolean read, String... more) throws IOException {
    String[] lines = new String[4 + more.length];
    lines[0] = "Form: Memo";
    lines[1] = "Subject: " + subject;
    lines[2] = "$Folders: " + folders;
    lines[3] = read ? "$ReadBy: CN=John Doe/O=Acme" : "From: alice@example.com";
    System.arraycopy(more, 0, lines, 4, more.length);
    String[] withDate = java.util.Arrays.copyOf(lines, lines.length + 1);
    withDate[lines.length] = more.length > 0 && more[0].matches("(Posted|Delivered)Date:.*") ? "" : "DeliveredDate: " + daysAgo(1);
    return write(mailDb(), name, withDate);
  }

  /** The date that many days ago, as the data files write dates */
  public static String daysAgo(int days) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
  }
}
