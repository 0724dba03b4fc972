package Syncronization;

import Syncronization.Pushers.BasePusher;
import Syncronization.Pushers.ImapPusher;
import Syncronization.Pushers.JsonPusher;

import Utils.CommonUtils;
import Utils.SyncException;
import Utils.license.LicenseChecker;

import Xml.Index.EmailIndexEntry;
import Xml.Index.EmailsIndex;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.mail.MessagingException;
import javax.mail.Store;

import org.apache.log4j.Logger;

/**
 * Runs one Synchronizer task on the Google side, on a thread of SyncFilesToGoogle's pool, through
 * the pusher the settings choose: over IMAP, or through the program's web service when the proxy
 * is on. A task that asks to be retried is tried again; the pusher's counters and results reach
 * the Synchronizer through the static members, on the thread that runs the task.
 */
public final class EmailSyncTask implements Runnable {

  private static Logger LOG = Logger.getLogger("mainlogger");

  /** Tries of a task before the sync gives up */
  static final int MAX_ATTEMPTS = 30;

  /** The task running on this thread */
  private static final ThreadLocal<EmailSyncTask> CURRENT = new ThreadLocal<EmailSyncTask>();

  private final Synchronizer.SyncTask task;
  private final SyncFilesToGoogle google;
  private final Synchronizer synchronizer;
  private final EmailsIndex index;
  private final Settings settings;
  private final String httpId;

  public EmailSyncTask(Synchronizer.SyncTask task, SyncFilesToGoogle google, Synchronizer synchronizer, EmailsIndex index,
      Settings settings, String httpId) {
    this.task = task;
    this.google = google;
    this.synchronizer = synchronizer;
    this.index = index;
    this.settings = settings;
    this.httpId = httpId;
  }

  @Override
  public void run() {
    CURRENT.set(this);
    BasePusher pusher = null;
    try {
      pusher = createPusher(null, synchronizer, google, task, settings, index, httpId, null);
      if (task.getAction() == Synchronizer.Action.Bye) {
        pusher.logout();
        return;
      }
      google.incrementWaiting();
      for (int attempt = 1;; attempt++) {
        if (synchronizer.isCancelled()) {
          synchronizer.releaseTask(task.getKey());
          return;
        }
        try {
          execute(pusher, task, settings, index);
          break;
        }
        catch (RetryException e) {
          if (attempt >= MAX_ATTEMPTS) {
            throw new SyncException("Google did not take the task after " + attempt + " tries: " + task.getKey());
          }
          FolderNames.sleep(1000, google);
        }
      }
      synchronizer.removeTask(task.getKey());
    }
    catch (Exception e) {
      LOG.error("Task " + task.getAction() + " failed: " + CommonUtils.getErrorDetails(e), e);
      if (task.getAction() != Synchronizer.Action.Bye) {
        synchronizer.releaseTask(task.getKey());
        google.reportError(e);
      }
    }
    finally {
      if (pusher instanceof ImapPusher) {
        ((ImapPusher) pusher).release();
      }
      CURRENT.remove();
      google.incrementFinished();
    }
  }

  /** The pusher the settings choose: the web service's when the proxy is on, else IMAP */
  private static BasePusher createPusher(Window owner, Synchronizer synchronizer, SyncFilesToGoogle google,
      Synchronizer.SyncTask task, Settings settings, EmailsIndex index, String httpId,
      Map.Entry<javax.mail.Session, Store> session) {
    return settings.isProxyEnabled() ? new JsonPusher(owner, task, google, synchronizer, index, settings, httpId)
        : new ImapPusher(task, google, synchronizer, index, settings, httpId, session);
  }

  /** Carries out one try of the task by its action */
  private static void execute(BasePusher pusher, Synchronizer.SyncTask task, Settings settings, EmailsIndex index) throws Exception {
    BasePusher.Task pusherTask = pusher.getTask();
    switch (task.getAction()) {
      case Sync:
      case RestoreEmailToGoogle:
        Exception error = pusher.addOrUpdateMessage(pusherTask.getUploadPath());
        if (error != null) {
          throw error;
        }
        EmailIndexEntry entry = index == null ? null : index.getByUnid(pusherTask.getUnid());
        if (entry != null && task.getDate() != null) {
          // Remembers the Notes document's date, so an unchanged document is skipped next time.
          entry.setDate(task.getDate());
        }
        break;
      case SyncUnreadToGoogle:
        pusher.markSeen();
        break;
      case Delete:
        if (settings.isDeletionsToGoogle()) {
          pusher.deleteMessage();
        }
        else if (index != null) {
          index.remove(pusherTask.getUnid());
        }
        break;
      case SyncUnreadFromGoogle:
        pusher.syncSeenBack();
        break;
      case FindDeletedGoogleEmails:
        pusher.syncDeleteBack();
        break;
      case Bye:
        pusher.logout();
        break;
    }
  }

  /**
   * Connects to Google and returns the pusher the settings choose; with a task, carries it out
   * once. The settings dialog verifies the account (and lists the folders) this way.
   * @param verify Check the account by listing its folders
   * @param session A pool session for the IMAP pusher to use; null takes one from the pool
   */
  public static BasePusher sync(Window owner, Synchronizer synchronizer, SyncFilesToGoogle google, Synchronizer.SyncTask task,
      Settings settings, EmailsIndex index, boolean verify, String httpId, Map.Entry<javax.mail.Session, Store> session)
      throws Exception {
    BasePusher pusher = createPusher(owner, synchronizer, google, task, settings, index, httpId, session);
    if (verify) {
      pusher.listFolders();
    }
    if (task != null) {
      try {
        execute(pusher, task, settings, index);
      }
      finally {
        if (pusher instanceof ImapPusher) {
          ((ImapPusher) pusher).release();
        }
      }
    }
    return pusher;
  }

  /**
   * The trial's start as the synced mail remembers it: the trial marks of the messages synced
   * last, or of the trial label's when the index is empty; never later than the settings' own
   * start. Null when neither knows one.
   */
  public Date findLatestSyncDate(ArrayList<Map.Entry<String, EmailIndexEntry>> entries, String trialLabel, String header)
      throws MessagingException {
    LicenseChecker.setTrialHeader(header);
    ArrayList<String> messageIds = new ArrayList<String>();
    for (int k = entries.size() - 1; k >= 0 && messageIds.size() < 20; k--) {
      messageIds.add(entries.get(k).getValue().getMessageId());
    }
    BasePusher pusher = createPusher(null, synchronizer, google, null, settings, index, httpId, null);
    try {
      Date own = settings.getFirstSyncDate();
      Date start = own.getTime() == settings.defaultDate.getTime() ? null : own;
      for (String mark : pusher.checkTrial(messageIds, null)) {
        Date date = LicenseChecker.readTrialMark(mark, settings.getGoogleAccount());
        start = date != null && (start == null || date.before(start)) ? date : start;
      }
      LOG.debug("Trial start in " + header + " of mail" + (messageIds.isEmpty() ? " labelled " + trialLabel : "") + ": " + start);
      return start;
    }
    catch (MessagingException e) {
      throw e;
    }
    catch (Exception e) {
      throw new MessagingException(CommonUtils.getErrorMessage(e), e);
    }
    finally {
      if (pusher instanceof ImapPusher) {
        ((ImapPusher) pusher).release();
      }
    }
  }

  /** Tells the Synchronizer of the task running on this thread; nothing without one */
  private static void tell(Consumer<Synchronizer> event) {
    EmailSyncTask current = CURRENT.get();
    if (current != null) {
      event.accept(current.synchronizer);
    }
  }

  public static void incrementAppended() {
    tell(Synchronizer::notifyEmailAddedToGoogle);
  }

  public static void incrementUpdated() {
    tell(Synchronizer::notifyEmailUpdatedInGoogle);
  }

  public static void incrementDeleted() {
    tell(Synchronizer::notifyEmailRemovedFromGoogle);
  }

  /** Read marks held by Google (key -> read), for the Notes documents */
  public static void applySeenBack(HashMap<String, Boolean> readMarks) {
    tell(synchronizer -> synchronizer.addUnreadMarks(readMarks));
  }

  /** Keys of mail no longer in Google, for removal from Notes */
  public static void applyDeleteBack(ArrayList<String> keys) {
    tell(synchronizer -> synchronizer.addDeletedUnids(keys));
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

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
