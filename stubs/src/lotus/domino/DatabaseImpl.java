/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A database is a folder: a text file per document, "$profile-NAME.txt" per profile document and
 * an optional db.ini (ReplicaID, AccessLevel, Options as option numbers, Folders).
 */
final class DatabaseImpl implements Database {

  private static final Pattern TERM = Pattern.compile("([\\w$]+)\\s*=\\s*\"([^\"]*)\"");

  private final File dir;
  private final String server;
  private final String path;
  private final Properties ini;

  DatabaseImpl(File dir, String server, String path) {
    this.dir = dir;
    this.server = server;
    this.path = path;
    try {
      this.ini = NotesFactory.readIni(new File(dir, "db.ini"));
    }
    catch (NotesException e) {
      throw new IllegalStateException(e.text);
    }
  }

  static String md5(String text) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
      return String.format("%032X", new BigInteger(1, digest));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  File getDirectory() {
    return dir;
  }

  @Override
  public String getServer() {
    return server;
  }

  @Override
  public String getFilePath() {
    return path;
  }

  @Override
  public int getCurrentAccessLevel() {
    // With no AccessLevel entry, this stub always reports 6, the manager level of the Notes ACL
    // constants; Notes reads the level from the database's ACL.
    return Integer.parseInt(ini.getProperty("AccessLevel", "6"));
  }

  @Override
  public String getReplicaID() {
    // Without a ReplicaID entry, the ID is the first 16 hex digits of an MD5 of server and path. A
    // copy at another path therefore gets another ID, unlike Notes, where every replica of a
    // database shares one.
    return ini.getProperty("ReplicaID", md5(server + "!!" + path).substring(0, 16));
  }

  @Override
  public Document getProfileDocument(String profile, String key) throws NotesException {
    File file = new File(dir, "$profile-" + profile + ".txt");
    return file.isFile() ? DocumentImpl.load(this, file) : new DocumentImpl(this, file, null);
  }

  /** Every document, the oldest first */
  private List<DocumentImpl> documents() throws NotesException {
    List<DocumentImpl> docs = new ArrayList<DocumentImpl>();
    File[] files = dir.listFiles((d, name) -> name.endsWith(".txt") && !name.startsWith("$"));
    for (File file : files == null ? new File[0] : files) {
      docs.add(DocumentImpl.load(this, file));
    }
    docs.sort(Comparator.comparing((DocumentImpl doc) -> doc.created()).thenComparing(doc -> doc.getFile().getName()));
    return docs;
  }

  /** Terms Item="value" joined by | (any) or & (all) */
  @Override
  public DocumentCollection search(String formula, DateTime since, int max) throws NotesException {
    List<DocumentImpl> found = new ArrayList<DocumentImpl>();
    boolean all = formula.contains("&");
    for (DocumentImpl doc : documents()) {
      boolean matches = all;
      for (Matcher term = TERM.matcher(formula); term.find();) {
        boolean hit = false;
        for (Object value : doc.getItemValue(term.group(1))) {
          hit |= value.toString().equalsIgnoreCase(term.group(2));
        }
        matches = all ? matches && hit : matches || hit;
      }
      if (matches && (since == null || doc.modified().after(since.toJavaDate())) && (max <= 0 || found.size() < max)) {
        found.add(doc);
      }
    }
    return new CollectionImpl(found);
  }

  @Override
  public DocumentCollection getAllDocuments() throws NotesException {
    return new CollectionImpl(documents());
  }

  @Override
  public Document getDocumentByUNID(String unid) throws NotesException {
    for (DocumentImpl doc : documents()) {
      if (doc.getUniversalID().equalsIgnoreCase(unid)) {
        return doc;
      }
    }
    throw new NotesException(4091, "Invalid universal id");
  }

  @Override
  public Document createDocument() {
    String unid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    return new DocumentImpl(this, new File(dir, unid + ".txt"), unid);
  }

  @Override
  public boolean getOption(int option) {
    return Arrays.asList(ini.getProperty("Options", "").split("\\s*,\\s*")).contains(Integer.toString(option));
  }

  /** The folders listed in db.ini and every folder a document is in */
  @Override
  public Vector<View> getViews() throws NotesException {
    TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    for (String name : ini.getProperty("Folders", "").split(";")) {
      if (!name.trim().isEmpty()) {
        names.add(name.trim());
      }
    }
    for (DocumentImpl doc : documents()) {
      for (Object folder : doc.getFolderReferences()) {
        names.add(folder.toString());
      }
    }
    Vector<View> views = new Vector<View>();
    for (String name : names) {
      views.add(new View() {
        @Override
        public String getName() {
          return name;
        }

        @Override
        public boolean isFolder() {
          return true;
        }

        @Override
        public void recycle() {
        }
      });
    }
    return views;
  }

  @Override
  public void recycle() {
  }

  /** A walk over a list of documents */
  static final class CollectionImpl implements DocumentCollection {
    private final List<? extends Document> docs;
    private int position = -1;

    CollectionImpl(List<? extends Document> docs) {
      this.docs = docs;
    }

    private Document at(int index) {
      position = index;
      return index >= 0 && index < docs.size() ? docs.get(index) : null;
    }

    @Override
    public int getCount() {
      return docs.size();
    }

    @Override
    public Document getFirstDocument() {
      return at(0);
    }

    @Override
    public Document getNextDocument() {
      return at(position + 1);
    }

    @Override
    public Document getLastDocument() {
      return at(docs.size() - 1);
    }

    @Override
    public Document getPrevDocument() {
      return at(position - 1);
    }

    @Override
    public void recycle() {
    }
  }
}
