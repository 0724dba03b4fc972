package Syncronization;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.Session;

/**
 * Writes a Notes memo as an EML file.
 */
public final class LotusDocReaderToInputStream {

  public LotusDocReaderToInputStream(Settings settings, Session session, Database db, boolean isNotes85OrHigher) {
  }

  public void write(Document doc, OutputStream withAttachments, OutputStream withoutAttachments) throws Exception {
    throw new UnsupportedOperationException("[eml] LotusDocReaderToInputStream");
  }

  public String getSender(Document doc) throws NotesException {
    throw new UnsupportedOperationException("[eml] LotusDocReaderToInputStream");
  }

  public String getRecipients(Document doc) throws NotesException {
    throw new UnsupportedOperationException("[eml] LotusDocReaderToInputStream");
  }

  public static String getEmailKey(Document doc) throws NotesException {
    throw new UnsupportedOperationException("[eml] LotusDocReaderToInputStream");
  }

  /** Reads the headers of an EML file */
  public static final class EmlHeaderReader {
    public static HashMap<String, ArrayList<String>> readHeaders(String path) throws IOException {
      throw new UnsupportedOperationException("[eml] EmlHeaderReader");
    }
  }
}
