/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.util.Calendar;
import java.util.Date;

/** A session of the Notes user */
public interface Session extends Base {

  String getNotesVersion() throws NotesException;

  /** A value of notes.ini */
  String getEnvironmentString(String name, boolean system) throws NotesException;

  void setConvertMime(boolean convert) throws NotesException;

  void setConvertMIME(boolean convert) throws NotesException;

  String getUserName() throws NotesException;

  String getCommonUserName() throws NotesException;

  DateTime createDateTime(Calendar date) throws NotesException;

  DateTime createDateTime(Date date) throws NotesException;

  Name createName(String name) throws NotesException;

  /** The database, or null when there is none at that server and path */
  Database getDatabase(String server, String path) throws NotesException;
}
