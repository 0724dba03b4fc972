/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.util.Vector;

/** A Notes document: named items, folders, read marks and attachments */
public interface Document extends Base {

  String getUniversalID() throws NotesException;

  boolean getRead(String userName) throws NotesException;

  void markRead(String userName) throws NotesException;

  void markUnread(String userName) throws NotesException;

  DateTime getLastModified() throws NotesException;

  DateTime getCreated() throws NotesException;

  int getSize() throws NotesException;

  boolean hasItem(String name) throws NotesException;

  /** The values of an item: String or DateTime elements; empty when there is no such item */
  Vector<?> getItemValue(String name) throws NotesException;

  /** Sets an item from a String, a Date, a DateTime, a number or a Vector of them */
  void replaceItemValue(String name, Object value) throws NotesException;

  Vector<?> getFolderReferences() throws NotesException;

  void putInFolder(String folder, boolean create) throws NotesException;

  void removeFromFolder(String folder) throws NotesException;

  Vector<EmbeddedObject> getEmbeddedObjects() throws NotesException;

  boolean save(boolean force, boolean makeResponse) throws NotesException;

  boolean remove(boolean force) throws NotesException;

  boolean isDeleted() throws NotesException;
}
