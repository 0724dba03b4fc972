/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.util.Vector;

/** A Notes database (an .nsf file) on a server or on this workstation */
public interface Database extends Base {

  /** The database option "Allow soft deletions" */
  int DBOPT_SOFTDELETE = 49;

  String getServer() throws NotesException;

  String getFilePath() throws NotesException;

  int getCurrentAccessLevel() throws NotesException;

  String getReplicaID() throws NotesException;

  Document getProfileDocument(String profile, String key) throws NotesException;

  /** The documents matching a formula and modified after the date (null: any); max 0 is no limit */
  DocumentCollection search(String formula, DateTime since, int max) throws NotesException;

  DocumentCollection getAllDocuments() throws NotesException;

  Document getDocumentByUNID(String unid) throws NotesException;

  Document createDocument() throws NotesException;

  boolean getOption(int option) throws NotesException;

  Vector<View> getViews() throws NotesException;
}
