package Syncronization.Pushers;

import Syncronization.EmailSyncTask;
import Syncronization.FolderNames;
import Syncronization.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;

import Utils.CommonUtils;
import Utils.SyncException;
import Utils.license.LicenseChecker;

import Xml.Index.EmailIndexEntry;
import Xml.Index.EmailsIndex;

import com.sun.mail.imap.IMAPFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderClosedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.StoreClosedException;
import javax.mail.internet.MimeMessage;
import javax.mail.search.HeaderTerm;

import org.apache.log4j.Logger;

/**
 * Carries out tasks over IMAP on a session of SyncFilesToGoogle's pool, the Gmail way: every
 * message is in All Mail, found there by its Message-ID, and its labels are the folders it is
 * copied to (the target folder and those of its Notes folders).
 */
public final class ImapPusher extends BasePusher {

  private static Logger LOG = Logger.getLogger("mainlogger");

  /**
   * Expunges renumber a folder's messages for every session. They take this lock alone; finding a
   * message and acting on it share it, so no expunge falls in between.
   */
  private static final ReentrantReadWriteLock MAILBOX = new ReentrantReadWriteLock();

  private Map.Entry<Session, Store> storeNfo;

  public ImapPusher(Synchronizer.SyncTask task, SyncFilesToGoogle google, Synchronizer synchronizer, EmailsIndex index,
      Settings settings, String httpId, Map.Entry<Session, Store> storeNfo) {
    super(task, google, synchronizer, index, settings, httpId);
    this.storeNfo = storeNfo;
    enabled = true;
  }

  /** The pool's session, acquired at first use */
  private Map.Entry<Session, Store> store() throws Exception {
    if (storeNfo == null) {
      storeNfo = google.acquireSession();
      if (storeNfo == null) {
        throw new EmailSyncTask.RetryException();
      }
    }
    return storeNfo;
  }

  /** Gives the session back to the pool */
  public void release() {
    if (storeNfo != null) {
      google.releaseSession(storeNfo.getKey());
      storeNfo = null;
    }
  }

  private IMAPFolder allMail() throws Exception {
    IMAPFolder folder = google.getFolderByType(store(), SyncFilesToGoogle.FolderTypes.AllMail);
    if (folder == null) {
      throw new MessagingException("Can't open the All Mail folder.");
    }
    return folder;
  }

  private IMAPFolder folder(String path) throws Exception {
    return google.getFolder(store(), path, true);
  }

  /** Takes in what other sessions changed in the folders (a NOOP each) */
  private static void refresh(IMAPFolder... folders) throws MessagingException {
    for (IMAPFolder folder : folders) {
      folder.doCommand(protocol -> {
        protocol.noop();
        return null;
      });
    }
  }

  private static boolean refreshed(IMAPFolder folder) throws MessagingException {
    refresh(folder);
    return true;
  }

  /** The message of that Message-ID in the folder, or null */
  private static Message find(IMAPFolder folder, String messageId) throws MessagingException {
    if (messageId == null) {
      return null;
    }
    for (Message message : folder.search(new HeaderTerm("Message-ID", messageId))) {
      String[] ids = message.getHeader("Message-ID");
      if (!message.isSet(Flags.Flag.DELETED) && ids != null && ids[0].trim().equalsIgnoreCase(messageId.trim())) {
        return message;
      }
    }
    return null;
  }

  /** Finds the message in All Mail and acts on it, with no expunge in between; null when not found */
  private <T> T withMessage(IMAPFolder allMail, String messageId, MessageAction<T> action) throws Exception {
    MAILBOX.readLock().lock();
    try {
      refresh(allMail);
      Message message = find(allMail, messageId);
      return message == null ? null : action.act(message);
    }
    finally {
      MAILBOX.readLock().unlock();
    }
  }

  /** Something done to a message found */
  private interface MessageAction<T> {
    T act(Message message) throws Exception;
  }

  /** Removes the message from the folder: its label there, or, in All Mail, the message */
  private void removeFrom(IMAPFolder folder, String messageId) throws MessagingException {
    MAILBOX.writeLock().lock();
    try {
      refresh(folder);
      Message message = find(folder, messageId);
      if (message != null) {
        message.setFlag(Flags.Flag.DELETED, true);
        folder.expunge();
      }
    }
    finally {
      MAILBOX.writeLock().unlock();
    }
  }

  /** Sets the read mark of the message in All Mail and in its label folders */
  private boolean setSeen(String messageId, List<String> labels, boolean seen) throws Exception {
    ArrayList<IMAPFolder> folders = new ArrayList<IMAPFolder>();
    for (String label : labels) {
      folders.add(folder(label));
    }
    return withMessage(allMail(), messageId, message -> {
      message.setFlag(Flags.Flag.SEEN, seen);
      for (IMAPFolder folder : folders) {
        refresh(folder);
        Message copy = find(folder, messageId);
        if (copy != null) {
          copy.setFlag(Flags.Flag.SEEN, seen);
        }
      }
      return true;
    }) != null;
  }

  /**
   * A lost connection is opened again and the task retried; Gmail's throttling suspends the sync
   * for a while with fewer sessions.
   */
  private Exception handle(Throwable e) throws EmailSyncTask.RetryException {
    if ((e instanceof FolderClosedException || e instanceof StoreClosedException) && storeNfo != null) {
      try {
        storeNfo = google.reconnectStore(storeNfo.getKey(), storeNfo.getValue());
      }
      catch (Exception ex) {
        return ex;
      }
      throw new EmailSyncTask.RetryException();
    }
    String message = CommonUtils.getErrorMessage(e);
    if (message.contains("THROTTLED") || message.contains("bandwidth limits")) {
      synchronizer.setBusy(1);
      google.reduceSessionLimit(e, storeNfo == null ? null : storeNfo.getKey());
      storeNfo = null;
      throw new EmailSyncTask.RetryException();
    }
    return e instanceof Exception ? (Exception) e : new SyncException(message);
  }

  private List<String> labels(String[] notesFolders) {
    return Arrays.asList(FolderNames.getLabels(notesFolders, settings));
  }

  @Override
  public void markSeen() throws Exception {
    try {
      boolean found = setSeen(task.getMessageId(), labels(task.getFolders()), task.isSeen());
      if (index != null) {
        index.setUnread(task.getUnid(), !task.isSeen());
      }
      if (found) {
        EmailSyncTask.incrementUpdated();
      }
    }
    catch (EmailSyncTask.RetryException e) {
      throw e;
    }
    catch (Exception e) {
      throw handle(e);
    }
  }

  @Override
  public void syncSeenBack() throws Exception {
    try {
      HashMap<String, Boolean> readInGoogle = new HashMap<String, Boolean>();
      IMAPFolder allMail = allMail();
      for (Map.Entry<String, Map.Entry<String, Boolean>> row : task.getMessages().entrySet()) {
        Boolean read = withMessage(allMail, row.getKey(), message -> message.isSet(Flags.Flag.SEEN));
        if (read != null && read != row.getValue().getValue()) {
          readInGoogle.put(row.getKey(), read);
        }
      }
      if (readInGoogle.size() > 0) {
        EmailSyncTask.applySeenBack(readInGoogle);
      }
    }
    catch (Exception e) {
      throw handle(e);
    }
  }

  @Override
  public void syncDeleteBack() throws Exception {
    try {
      ArrayList<String> gone = new ArrayList<String>();
      IMAPFolder allMail = allMail();
      for (String key : task.getMessages().keySet()) {
        if (withMessage(allMail, key, message -> message) == null) {
          gone.add(key);
        }
      }
      if (gone.size() > 0) {
        EmailSyncTask.applyDeleteBack(gone);
      }
    }
    catch (Exception e) {
      throw handle(e);
    }
  }

  /** Moves the message to the Trash and takes it out of its folders */
  @Override
  public void deleteMessage() throws Exception {
    try {
      IMAPFolder allMail = allMail();
      IMAPFolder trash = google.getFolderByType(store(), SyncFilesToGoogle.FolderTypes.Trash);
      if (withMessage(allMail, task.getMessageId(), message -> {
        allMail.copyMessages(new Message[] { message }, trash);
        return message;
      }) != null) {
        for (String label : labels(task.getFolders())) {
          removeFrom(folder(label), task.getMessageId());
        }
        removeFrom(allMail, task.getMessageId());
        EmailSyncTask.incrementDeleted();
      }
      if (index != null) {
        index.remove(task.getUnid());
      }
    }
    catch (Exception e) {
      throw handle(e);
    }
  }

  /**
   * Uploads the message to All Mail and copies it to its labels. When Google has it already and
   * the Notes document is unchanged since, only the labels follow the Notes folders; a changed
   * document replaces the old copy.
   */
  @Override
  public Exception addOrUpdateMessage(String localPath) throws EmailSyncTask.RetryException {
    try {
      ArrayList<String> folders = new ArrayList<String>(Arrays.asList(task.getFolders()));
      if (folders.isEmpty()) {
        throw new SyncException("Message folder is missing. MessageId: " + task.getMessageId() + ". Unid: " + task.getUnid());
      }
      File file = new File(localPath);
      if (!file.isFile()) {
        throw new MissingFileException(localPath);
      }
      String messageId = task.getMessageId();
      List<String> labels = labels(task.getFolders());
      EmailIndexEntry entry = index == null ? null : index.get(task.getUnid());
      List<String> oldLabels = entry == null ? new ArrayList<String>() : labels(entry.getFolders().toArray(new String[0]));
      IMAPFolder allMail = allMail();
      boolean inGoogle = withMessage(allMail, messageId, message -> message) != null;
      boolean unchanged = inGoogle && entry != null && task.getDate() != null && task.getDate().equals(entry.getDate());

      if (unchanged) {
        for (String label : oldLabels) {
          if (!labels.contains(label)) {
            removeFrom(folder(label), messageId);
          }
        }
      }
      else {
        if (inGoogle || entry != null) {
          LinkedHashSet<String> everywhere = new LinkedHashSet<String>(oldLabels);
          everywhere.addAll(labels);
          for (String label : everywhere) {
            removeFrom(folder(label), messageId);
          }
          removeFrom(allMail, messageId);
        }
        try (InputStream in = new FileInputStream(file)) {
          MimeMessage message = new MimeMessage(store().getKey(), in);
          message.setFlag(Flags.Flag.SEEN, task.isSeen());
          allMail.appendMessages(new Message[] { message });
        }
      }
      ArrayList<IMAPFolder> targets = new ArrayList<IMAPFolder>();
      for (String label : labels) {
        targets.add(folder(label));
      }
      if (withMessage(allMail, messageId, message -> {
        for (IMAPFolder target : targets) {
          if (!unchanged || refreshed(target) && find(target, messageId) == null) {
            allMail.copyMessages(new Message[] { message }, target);
          }
        }
        return message;
      }) == null) {
        throw new SyncException("The uploaded message is not in All Mail. MessageId: " + messageId);
      }
      if (unchanged) {
        setSeen(messageId, labels, task.isSeen());
      }

      if (index == null || !index.containsMessageId(messageId)) {
        EmailSyncTask.incrementAppended();
      }
      else {
        EmailSyncTask.incrementUpdated();
      }
      if (index != null && task.getSubject() != null) {
        index.put(task.getUnid(), task.getSubject(), messageId, null, folders, !task.isSeen());
      }
      return null;
    }
    catch (EmailSyncTask.RetryException e) {
      throw e;
    }
    catch (Throwable e) {
      LOG.error("Error in addOrUpdateMessage: " + CommonUtils.getErrorMessage(e), e);
      return handle(e);
    }
  }

  /** Checks the connection and the account's All Mail folder */
  @Override
  public void noOp() throws Exception {
    allMail().getMessageCount();
  }

  /** The trial marks of the messages, or of the trial label's newest messages when none are given */
  @Override
  public String[] checkTrial(ArrayList<String> messageIDs, String unid) throws Exception {
    LinkedHashSet<String> marks = new LinkedHashSet<String>();
    ArrayList<Message> messages = new ArrayList<Message>();
    if (messageIDs.isEmpty()) {
      Folder label = store().getValue().getFolder(settings.getTrialLabel());
      if (label.exists()) {
        IMAPFolder opened = folder(settings.getTrialLabel());
        int count = opened.getMessageCount();
        messages.addAll(Arrays.asList(opened.getMessages(Math.max(1, count - 19), count)));
      }
    }
    else {
      IMAPFolder allMail = allMail();
      for (String id : messageIDs) {
        String[] values = withMessage(allMail, id, message -> message.getHeader(LicenseChecker.getTrialHeader()));
        if (values != null) {
          marks.add(values[0].trim());
        }
      }
    }
    for (Message message : messages) {
      String[] values = message.getHeader(LicenseChecker.getTrialHeader());
      if (values != null) {
        marks.add(values[0].trim());
      }
    }
    return marks.toArray(new String[0]);
  }

  @Override
  public String[] listFolders() throws Exception {
    ArrayList<String> folders = new ArrayList<String>();
    for (Folder folder : store().getValue().getDefaultFolder().list("*")) {
      if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0 && !Arrays.asList(((IMAPFolder) folder).getAttributes()).contains("\\Noselect")) {
        folders.add(FolderNames.getDisplayName(folder.getFullName()) + "|" + folder.getFullName());
      }
    }
    return folders.toArray(new String[0]);
  }

  @Override
  public String createFolder(String parent, String name) throws Exception {
    return folder((CommonUtils.isEmpty(parent) ? "" : parent + "/") + name).getFullName();
  }

  /** The pool closes the stores; the pusher gives its session back */
  @Override
  public void logout() {
    release();
  }
}
