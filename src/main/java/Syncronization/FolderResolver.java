package Syncronization;

import java.util.ArrayList;

import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * The folders of the mail file and of its documents.
 */
public final class FolderResolver {

  public FolderResolver(Database db, Synchronizer synchronizer) {
  }

  public ArrayList<String> getFolders(String unid, Settings settings, boolean applyFilter, boolean skipSystemFolders,
      ArrayList<String> filter) throws NotesException {
    throw new UnsupportedOperationException("[notes] FolderResolver");
  }

  public ArrayList<String> listFolders() throws NotesException {
    throw new UnsupportedOperationException("[notes] FolderResolver");
  }
}
