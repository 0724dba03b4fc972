package Syncronization;

import Utils.LotusHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;
import lotus.domino.View;

/**
 * The folders of the mail file, and the folders a document is in, by the names Notes gives them
 * (nested ones as Parent\Child, the Inbox as ($Inbox)). A sent memo is also in "Sent".
 */
public final class FolderResolver {

  /** Folders whose mail is never synced */
  static final List<String> SYSTEM_FOLDERS = Arrays.asList("($Trash)", "($Drafts)", "($JunkMail)");

  private final Database db;

  /** The synchronizer is not needed to resolve folders */
  public FolderResolver(Database db, Synchronizer synchronizer) {
    this.db = db;
  }

  /**
   * The folders of a document; empty when it is missing or in the Trash. With settings, the
   * settings' folder filter applies as well.
   * @param applyFilter Keep only the folders of the filter
   * @param skipSystemFolders Leave out the Trash, Drafts and Junk folders
   */
  public ArrayList<String> getFolders(String unid, Settings settings, boolean applyFilter, boolean skipSystemFolders,
      ArrayList<String> filter) throws NotesException {
    if (settings != null) {
      applyFilter |= settings.isFolderFilterApplied();
      filter = filter == null ? settings.getFolderFilter() : filter;
    }
    ArrayList<String> folders = new ArrayList<String>();
    Document doc = LotusHelper.getDocumentByUnid(db, unid, false);
    if (doc == null) {
      return folders;
    }
    for (Object reference : doc.getFolderReferences()) {
      String folder = reference.toString();
      if ((skipSystemFolders && SYSTEM_FOLDERS.contains(folder)) || (applyFilter && (filter == null || !filter.contains(folder)))) {
        continue;
      }
      folders.add(folder);
    }
    if (!folders.contains("Sent") && LotusHelper.isSentMemo(doc)) {
      folders.add("Sent");
    }
    return folders;
  }

  /** The folders of the mail file, but the Trash, Drafts and Junk ones */
  public ArrayList<String> listFolders() throws NotesException {
    ArrayList<String> folders = new ArrayList<String>();
    for (View view : db.getViews()) {
      if (view.isFolder() && !SYSTEM_FOLDERS.contains(view.getName())) {
        folders.add(view.getName());
      }
    }
    return folders;
  }
}
