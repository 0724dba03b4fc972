package Syncronization;

import Syncronization.Pushers.BasePusher;

import Xml.Index.EmailIndexEntry;
import Xml.Index.EmailsIndex;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.Store;

/**
 * Runs one Synchronizer task on the Google side through a pusher.
 */
public final class EmailSyncTask implements Runnable {

  public EmailSyncTask(Synchronizer.SyncTask task, SyncFilesToGoogle google, Synchronizer synchronizer, EmailsIndex index,
      Settings settings, String httpId) {
  }

  @Override
  public void run() {
    throw new UnsupportedOperationException("[imap] EmailSyncTask");
  }

  public Date findLatestSyncDate(ArrayList<Map.Entry<String, EmailIndexEntry>> entries, String trialLabel, String header)
      throws MessagingException {
    throw new UnsupportedOperationException("[imap] EmailSyncTask");
  }

  public static BasePusher sync(Window owner, Synchronizer synchronizer, SyncFilesToGoogle google, Synchronizer.SyncTask task,
      Settings settings, EmailsIndex index, boolean verify, String httpId, Map.Entry<javax.mail.Session, Store> session)
      throws Exception {
    throw new UnsupportedOperationException("[imap] EmailSyncTask");
  }

  public static void incrementAppended() { throw new UnsupportedOperationException("[imap] EmailSyncTask"); }
  public static void incrementUpdated() { throw new UnsupportedOperationException("[imap] EmailSyncTask"); }
  public static void incrementDeleted() { throw new UnsupportedOperationException("[imap] EmailSyncTask"); }
  public static void applySeenBack(HashMap<String, Boolean> readMarks) { throw new UnsupportedOperationException("[imap] EmailSyncTask"); }
  public static void applyDeleteBack(ArrayList<String> keys) { throw new UnsupportedOperationException("[imap] EmailSyncTask"); }
  public static void sleep(long millis) { throw new UnsupportedOperationException("[imap] EmailSyncTask"); }

  /** The task has to be carried out again */
  public static class RetryException extends Exception {
    private static final long serialVersionUID = 1L;

    public RetryException() {
      super("Retry");
    }
  }

  /** The account or the settings need the user's attention; the task is not retried */
  public static class ConfigException extends Exception {
    private static final long serialVersionUID = 1L;
    public final String errorMessage;

    public ConfigException(String message) {
      super(message);
      this.errorMessage = message;
    }
  }

  /** The service refused the request */
  public static class AuthException extends ConfigException {
    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
      super(message);
    }
  }
}
