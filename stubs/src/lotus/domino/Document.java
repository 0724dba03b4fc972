/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.util.Vector;

/** A Notes document: named items, folders and read marks */
public interface Document extends Base {

  String getUniversalID() throws NotesException;

  boolean getRead(String userName) throws NotesException;

  void markRead(String userName) throws NotesException;

  void markUnread(String userName) throws NotesException;

  DateTime getLastModified() throws NotesException;

  int getSize() throws NotesException;

  Vector<?> getItemValue(String name) throws NotesException;

  Item replaceItemValue(String name, Object value) throws NotesException;

  Vector<?> getFolderReferences() throws NotesException;

  void putInFolder(String folder, boolean create) throws NotesException;

  void removeFromFolder(String folder) throws NotesException;

  boolean save(boolean force, boolean makeResponse) throws NotesException;

  boolean remove(boolean force) throws NotesException;
}
