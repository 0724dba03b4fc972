package Syncronization.Pushers;

import Syncronization.LotusDocReaderToInputStream;
import Syncronization.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;

import Utils.CommonUtils;

import Xml.Index.EmailsIndex;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

/**
 * Carries out one synchronization task on the Google side. Each way of reaching Google (IMAP, or
 * the program's web service) is a subclass.
 */
public abstract class BasePusher {

  private static Logger LOG = Logger.getLogger("mainlogger");

  /** The task to carry out; null when the pusher only verifies the account or lists folders */
  protected Task task;
  protected SyncFilesToGoogle google;
  protected Synchronizer synchronizer;
  protected EmailsIndex index;
  protected Settings settings;
  /** Set by a subclass once it can serve requests */
  protected boolean enabled = false;
  /** Id of this session with the service */
  protected String sessionId;

  public BasePusher(Synchronizer.SyncTask syncTask, SyncFilesToGoogle google, Synchronizer synchronizer, EmailsIndex index,
      Settings settings, String httpId) {
    this.task = syncTask == null ? null : new Task(syncTask);
    this.google = google;
    this.synchronizer = synchronizer;
    this.index = index;
    this.settings = settings;
    this.sessionId = httpId;
  }

  /** Marks the task's message read or unread in Google */
  public abstract void markSeen() throws Exception;

  /** Reads the read marks Google holds for the task's messages into the Synchronizer */
  public abstract void syncSeenBack() throws Exception;

  /** Tells the Synchronizer which of the task's messages are gone from Google */
  public abstract void syncDeleteBack() throws Exception;

  /** Moves the task's message to the Trash of Google */
  public abstract void deleteMessage() throws Exception;

  /**
   * Uploads the EML file, or replaces the copy Google holds, with the task's folders.
   * @return the error, or null when done
   */
  public abstract Exception addOrUpdateMessage(String localPath) throws Exception;

  /** Keeps the connection alive */
  public abstract void noOp() throws Exception;

  /** The trial marks carried by the given messages */
  public abstract String[] checkTrial(ArrayList<String> messageIDs, String unid) throws Exception;

  /** The Google folders as "display name|folder name" entries */
  public abstract String[] listFolders() throws Exception;

  /** Creates a folder; returns its full name */
  public abstract String createFolder(String parent, String name) throws Exception;

  /** Ends the session */
  public abstract void logout() throws Exception;

  /** The task, or null */
  public final Task getTask() {
    return task;
  }

  /** The EML file to upload was not found */
  public static final class MissingFileException extends Exception {
    private static final long serialVersionUID = 1L;

    public MissingFileException(String path) {
      super("File " + path + " is not found.");
    }
  }

  /**
   * A Synchronizer task as the pushers see it. Its unid is the task's third path argument, its
   * message id comes from the EML file's headers or, for tasks without a file, from the sender
   * argument, which holds the message's key there.
   */
  public static final class Task {
    private final Synchronizer.SyncTask syncTask;
    private String messageId;
    private String subject = null;
    private String postedDate = null;
    private final Map<String, Map.Entry<String, Boolean>> messages = new LinkedHashMap<String, Map.Entry<String, Boolean>>();
    private boolean badRequestReported = false;
    /** Retries after a "repeat after sleep" answer */
    public int sleepRetries = 0;
    /** Quick retries after a "repeat" answer */
    public int repeatCount = 0;

    public Task(Synchronizer.SyncTask syncTask) {
      this.syncTask = syncTask;
      this.messageId = syncTask.getSender();
      String path = getUploadPath();
      if (!CommonUtils.isEmpty(path) && new File(path).isFile()) {
        try {
          HashMap<String, ArrayList<String>> headers = LotusDocReaderToInputStream.EmlHeaderReader.readHeaders(path);
          messageId = first(headers, "Message-ID", messageId);
          subject = decode(first(headers, "Subject", ""));
          postedDate = first(headers, "Date", null);
        }
        catch (IOException e) {
          LOG.warn("Can't read headers of " + path + ": " + CommonUtils.getErrorMessage(e));
        }
      }
      if (syncTask.getEntries() != null) {
        for (Map.Entry<String, Map.Entry<ArrayList<String>, Boolean>> entry : syncTask.getEntries().entrySet()) {
          messages.put(entry.getKey(), new AbstractMap.SimpleEntry<String, Boolean>(
              String.join("\n", entry.getValue().getKey()), entry.getValue().getValue()));
        }
      }
    }

    private static String first(HashMap<String, ArrayList<String>> headers, String name, String def) {
      return headers.containsKey(name) && headers.get(name).size() > 0 ? headers.get(name).get(0) : def;
    }

    private static String decode(String text) {
      try {
        return MimeUtility.decodeText(text);
      }
      catch (UnsupportedEncodingException e) {
        return text;
      }
    }

    /** The EML file to upload: the whole message, or the one without attachments when only that is left */
    public String getUploadPath() {
      String whole = syncTask.getKey();
      String withoutAttachments = syncTask.getFilePath();
      if (!new File(whole).isFile() && !CommonUtils.isEmpty(withoutAttachments) && new File(withoutAttachments).isFile()) {
        return withoutAttachments;
      }
      return whole;
    }

    public Synchronizer.SyncTask getSyncTask() { return syncTask; }
    public Synchronizer.Action getAction() { return syncTask.getAction(); }
    public String getUnid() { return syncTask.getFilePathNoAttachments(); }
    public String getMessageId() { return messageId; }
    public String getSubject() { return subject; }
    public String getPostedDate() { return postedDate; }
    public String[] getFolders() { return syncTask.getFolders(); }
    public boolean isSeen() { return syncTask.isMarkRead(); }
    public Date getDate() { return syncTask.getDate(); }
    /** The batch's messages: key -> (their folders, one per line; read in Notes) */
    public Map<String, Map.Entry<String, Boolean>> getMessages() { return messages; }
    public boolean isBadRequestReported() { return badRequestReported; }
    public void setBadRequestReported(boolean value) { badRequestReported = value; }
  }
}
