/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A document is a text file: "Item: value; value" lines (a line starting with a blank continues
 * the value on a new line, "\;" is a semicolon inside a value, values like 2026-12-01 09:30 are
 * dates), a blank line, then the Body. $UNID, $Created and $Modified are optional: without them
 * the UNID comes from the file name and the dates from the file. $Folders lists the folders,
 * $ReadBy the users who read it. Its attachments are the files of the folder NAME.files beside it.
 */
final class DocumentImpl implements Document {

  private final DatabaseImpl db;
  private final File file;
  private final Map<String, Vector<Object>> items = new LinkedHashMap<String, Vector<Object>>();
  private boolean deleted = false;

  DocumentImpl(DatabaseImpl db, File file, String unid) {
    this.db = db;
    this.file = file;
    if (unid != null) {
      items.put("$UNID", new Vector<Object>(java.util.Collections.singletonList(unid)));
    }
  }

  static DocumentImpl load(DatabaseImpl db, File file) throws NotesException {
    DocumentImpl doc = new DocumentImpl(db, file, null);
    String text;
    try {
      text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
    }
    catch (IOException e) {
      throw new NotesException(4005, "Can't read " + file + ": " + e.getMessage());
    }
    int end = text.indexOf("\n\n");
    String header = end < 0 ? text : text.substring(0, end);
    String lastName = null;
    StringBuilder lastValue = new StringBuilder();
    for (String line : (header + "\nEnd:").split("\n")) {
      if ((line.startsWith(" ") || line.startsWith("\t")) && lastName != null) {
        lastValue.append('\n').append(line.trim());
        continue;
      }
      if (lastName != null) {
        doc.items.put(lastName, parseValues(lastValue.toString()));
      }
      int colon = line.indexOf(':');
      lastName = colon > 0 ? line.substring(0, colon).trim() : null;
      lastValue.setLength(0);
      lastValue.append(colon > 0 ? line.substring(colon + 1).trim() : "");
    }
    if (end >= 0) {
      doc.items.put("Body", new Vector<Object>(java.util.Collections.singletonList(text.substring(end + 2))));
    }
    return doc;
  }

  private static Vector<Object> parseValues(String text) {
    Vector<Object> values = new Vector<Object>();
    for (String part : text.split("(?<!\\\\);")) {
      String value = part.trim().replace("\\;", ";");
      DateTimeImpl date = DateTimeImpl.parse(value);
      values.add(date != null ? date : value);
    }
    return values;
  }

  File getFile() {
    return file;
  }

  private String key(String name) {
    for (String key : items.keySet()) {
      if (key.equalsIgnoreCase(name)) {
        return key;
      }
    }
    return name;
  }

  private String first(String name) {
    Vector<?> values = getItemValue(name);
    return values.isEmpty() ? null : values.get(0).toString();
  }

  Date created() {
    Vector<?> value = getItemValue("$Created");
    return !value.isEmpty() && value.get(0) instanceof DateTime ? ((DateTimeImpl) value.get(0)).toJavaDate() : fileTime();
  }

  Date modified() {
    Vector<?> value = getItemValue("$Modified");
    return !value.isEmpty() && value.get(0) instanceof DateTime ? ((DateTimeImpl) value.get(0)).toJavaDate() : fileTime();
  }

  private Date fileTime() {
    return file.isFile() ? new Date(file.lastModified()) : new Date();
  }

  @Override
  public String getUniversalID() {
    String unid = first("$UNID");
    if (unid != null && !unid.isEmpty()) {
      return unid.toUpperCase();
    }
    String name = file.getName().replaceAll("\\.txt$", "");
    return name.matches("[0-9A-Fa-f]{32}") ? name.toUpperCase() : DatabaseImpl.md5(name);
  }

  private boolean isReader(Object value, String userName) {
    return NameImpl.abbreviate(value.toString()).equalsIgnoreCase(NameImpl.abbreviate(userName));
  }

  @Override
  public boolean getRead(String userName) {
    return getItemValue("$ReadBy").stream().anyMatch(value -> isReader(value, userName));
  }

  @Override
  public void markRead(String userName) throws NotesException {
    if (!getRead(userName)) {
      Vector<Object> readers = new Vector<Object>(getItemValue("$ReadBy"));
      readers.add(userName);
      items.put(key("$ReadBy"), readers);
      writeKeepingTime();
    }
  }

  @Override
  public void markUnread(String userName) throws NotesException {
    Vector<Object> readers = new Vector<Object>(getItemValue("$ReadBy"));
    if (readers.removeIf(value -> isReader(value, userName))) {
      items.put(key("$ReadBy"), readers);
      writeKeepingTime();
    }
  }

  @Override
  public DateTime getLastModified() {
    return new DateTimeImpl(modified());
  }

  @Override
  public DateTime getCreated() {
    return new DateTimeImpl(created());
  }

  @Override
  public int getSize() {
    return (int) file.length();
  }

  @Override
  public boolean hasItem(String name) {
    return items.containsKey(key(name));
  }

  @Override
  public Vector<?> getItemValue(String name) {
    Vector<Object> values = items.get(key(name));
    return values == null ? new Vector<Object>() : new Vector<Object>(values);
  }

  @Override
  public void replaceItemValue(String name, Object value) {
    Vector<Object> values = new Vector<Object>();
    for (Object element : value instanceof Vector ? (Vector<?>) value : java.util.Collections.singletonList(value)) {
      // Numbers are stored as text here, so they read back as String, while Notes keeps them as
      // numbers and returns them as Double.
      values.add(element instanceof Date ? new DateTimeImpl((Date) element) : element instanceof DateTime ? element : String.valueOf(element));
    }
    items.put(key(name), values);
  }

  @Override
  public Vector<?> getFolderReferences() {
    Vector<Object> folders = new Vector<Object>(getItemValue("$Folders"));
    folders.removeIf(folder -> folder.toString().isEmpty());
    return folders;
  }

  @Override
  public void putInFolder(String folder, boolean create) throws NotesException {
    Vector<Object> folders = new Vector<Object>(getFolderReferences());
    if (!folders.contains(folder)) {
      folders.add(folder);
      items.put(key("$Folders"), folders);
      writeKeepingTime();
    }
  }

  @Override
  public void removeFromFolder(String folder) throws NotesException {
    Vector<Object> folders = new Vector<Object>(getFolderReferences());
    if (folders.remove(folder)) {
      items.put(key("$Folders"), folders);
      writeKeepingTime();
    }
  }

  private File attachmentFolder() {
    return new File(file.getParentFile(), file.getName().replaceAll("\\.txt$", "") + ".files");
  }

  @Override
  public Vector<EmbeddedObject> getEmbeddedObjects() {
    Vector<EmbeddedObject> objects = new Vector<EmbeddedObject>();
    File[] files = attachmentFolder().listFiles(File::isFile);
    java.util.Arrays.sort(files == null ? new File[0] : files);
    for (File attachment : files == null ? new File[0] : files) {
      objects.add(new EmbeddedObject() {
        @Override
        public String getName() {
          return attachment.getName();
        }

        @Override
        public int getFileSize() {
          return (int) attachment.length();
        }

        @Override
        public InputStream getInputStream() throws NotesException {
          try {
            return new FileInputStream(attachment);
          }
          catch (IOException e) {
            throw new NotesException(4005, e.getMessage());
          }
        }

        @Override
        public void recycle() {
        }
      });
    }
    return objects;
  }

  private void write() throws NotesException {
    StringBuilder text = new StringBuilder();
    for (Map.Entry<String, Vector<Object>> item : items.entrySet()) {
      if (!item.getKey().equalsIgnoreCase("Body")) {
        StringBuilder values = new StringBuilder();
        for (Object value : item.getValue()) {
          values.append(values.length() > 0 ? "; " : "").append(value.toString().replace(";", "\\;").replace("\n", "\n\t"));
        }
        text.append(item.getKey()).append(": ").append(values).append('\n');
      }
    }
    String body = first("Body");
    text.append('\n').append(body == null ? "" : body);
    try {
      Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e) {
      throw new NotesException(4005, "Can't write " + file + ": " + e.getMessage());
    }
  }

  /** Read marks and folders are kept apart from the document's data: they don't change its date */
  private void writeKeepingTime() throws NotesException {
    long time = file.lastModified();
    write();
    if (time > 0) {
      file.setLastModified(time);
    }
  }

  @Override
  public boolean save(boolean force, boolean makeResponse) throws NotesException {
    if (!file.isFile() && !hasItem("$Created")) {
      replaceItemValue("$Created", new Date());
    }
    if (hasItem("$Modified")) {
      replaceItemValue("$Modified", new Date());
    }
    write();
    return true;
  }

  @Override
  public boolean remove(boolean force) {
    File[] attachments = attachmentFolder().listFiles();
    for (File attachment : attachments == null ? new File[0] : attachments) {
      attachment.delete();
    }
    attachmentFolder().delete();
    deleted = file.delete();
    return deleted;
  }

  @Override
  public boolean isDeleted() {
    return deleted;
  }

  @Override
  public void recycle() {
  }
}
