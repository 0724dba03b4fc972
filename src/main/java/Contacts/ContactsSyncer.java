package Contacts;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import interfaces.IMainFormListener;

/**
 * Synchronizes the Notes address book with Google Contacts.
 */
public final class ContactsSyncer {

  /** Temporary files of the sync */
  public TempFiles tempFiles = null;

  public ContactsSyncer(Settings settings, Synchronizer synchronizer, boolean restore) {
    throw new UnsupportedOperationException("[contacts] ContactsSyncer");
  }

  public IMainFormListener.SyncStatus synchronize() throws Exception {
    throw new UnsupportedOperationException("[contacts] ContactsSyncer");
  }

  /** Files to delete when the sync ends */
  public static final class TempFiles {
    public void deleteAll() {
    }
  }
}
