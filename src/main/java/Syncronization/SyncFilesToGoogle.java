/*
 * Runs a sync pass as a manager thread. It takes tasks from the Synchronizer and hands each to an
 * EmailSyncTask on a fixed pool of worker threads, serving those workers a shared pool of IMAP
 * sessions and stores plus a cache of open folders. Workers call acquireSession and releaseSession
 * around their IMAP work, getFolder or getFolderByType to reach folders, and reconnectStore when a
 * store drops; the sessionStores monitor guards the store map and the session limits. The first
 * error reported stops the dispatch loop. run then waits for the submitted tasks, shuts the pool
 * down and, in its finally block, runs a bye task and closes every store.
 */
package Syncronization;

import Utils.CommonUtils;

import Xml.Index.EmailsIndex;

import com.google.api.client.auth.oauth2.Credential;
import com.sun.mail.imap.IMAPFolder;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.log4j.Logger;

public final class SyncFilesToGoogle extends Thread
{
  private static Logger                                 logger            = Logger.getLogger("mainlogger");

  private Settings                                      settings;
  private Credential                                    credential;

  private EmailsIndex                                   emailsIndex;
  private Synchronizer                                  synchronizer;
  private ExecutorService                               executor          = null;
  /**
   * Only the first exception reported is kept; a non-null value ends the dispatch loop in run
   * through finishThread.
   */
  private volatile Exception                            error             = null;

  /**
   * Raised only by incrementWaiting; once it is above zero, run stops waiting for each task to
   * finish before submitting the next.
   */
  private volatile int                                  waitingThreads    = 0;
  private volatile int                                  startedTasks      = 0;
  private volatile int                                  finishedTasks     = 0;
  /**
   * Starts at 4 and sizes the worker pool when run begins. reduceSessionLimit lowers it later,
   * which caps new IMAP stores but does not shrink the pool already created.
   */
  private volatile int                                  maxSessions       = 4;
  private volatile int                                  activeSessions    = 0;

  /**
   * Set only by markFinished and read only by isFinished; run itself does not consult it.
   */
  private volatile Boolean                              finished          = false;

  private String                                        accountName;

  /**
   * Static, so every instance shares one refresh clock; it starts at class load time, so the first
   * refresh comes ten minutes after that.
   */
  private static Date                                   lastTokenRefresh  = new Date();
  private static final Object                           tokenLock         = new Object();

  public SyncFilesToGoogle(final Synchronizer synchronizer, final Settings settings, final Credential credential,
      final EmailsIndex emailsIndex, final String accountName)
  {
    this.synchronizer = synchronizer;
    this.settings = settings;
    this.credential = credential;
    this.emailsIndex = emailsIndex;
    this.accountName = accountName;
  }

  /**
   * Refreshes the credential at most once per ten minutes across all instances, then returns its
   * current token. Example: 9 minutes after the last refresh the token is returned as is; 10
   * minutes and 1 ms after, refreshToken runs first and the clock restarts. acquireSession reads
   * the credential's token directly and skips this check.
   */
  public final String getAccessToken() throws IOException
  {
    synchronized (tokenLock)
    {
      Date currentDate = new Date();
      final long refreshInterval = 10 * 60 * 1000;
      if (SyncFilesToGoogle.lastTokenRefresh.getTime() + refreshInterval < currentDate.getTime())
      {
        this.credential.refreshToken();
        SyncFilesToGoogle.lastTokenRefresh = currentDate;
      }
    }

    return this.credential.getAccessToken();
  }

  @Override
  public final void run()
  {
    try
    {
      Thread.currentThread().setName("ASM SyncMgr");
      this.resetMaxSessions();
      // resetMaxSessions runs first, so every pass starts with a pool of 4 threads.
      this.executor = Executors.newFixedThreadPool(this.maxSessions);

      final List<Future<?>> futures = new ArrayList<Future<?>>();

      // Passing the current thread means that, once an error is set, this manager thread is also
      // added to the synchronizer's thread list as the loop stops.
      while (this.finishThread(Thread.currentThread()) == null)
      {
        if (this.synchronizer.isCancelled())
        {
          // Shutting down here only stops new submissions; tasks already running are cancelled in
          // the drain loop below.
          this.executor.shutdown();
          break;
        }

        final Synchronizer.SyncTask task;
        if ((task = this.synchronizer.nextTask()) != null)
        {
          futures
              .add(this.executor.submit(new EmailSyncTask(task, this, this.synchronizer, this.emailsIndex, this.settings,
                  this.accountName)));
          this.startedTasks++;

          // Throttles dispatch until a worker reports waiting. With started 1, finished 0 and
          // waiting 0, this sleeps in 100 ms steps until that task ends; once any worker has
          // called incrementWaiting, tasks are submitted back to back.
          while (this.waitingThreads <= 0 && this.startedTasks > this.finishedTasks)
          {
            if (this.synchronizer.isCancelled())
              break;

            try
            {
              Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
              SyncFilesToGoogle.logger.error(CommonUtils.getErrorMessage(e), e);
            }

          }

        }
        else
        {
          // A null task while the synchronizer is not finished means more work may come, so the
          // loop polls again after 100 ms.
          if (this.synchronizer.isFinished())
          {
            break;
          }

          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException e)
          {
            SyncFilesToGoogle.logger.error(CommonUtils.getErrorMessage(e), e);
          }
        }

      }

      // Checks the submitted futures every 100 ms and drops the finished ones. If the sync is
      // cancelled, unfinished tasks are cancelled with interruption, and the loop ends when none
      // remain.
      while (true)
      {
        final ArrayList<Future<?>> finished = new ArrayList<Future<?>>();
        for (final Future<?> future : futures)
        {
          if (future.isDone())
          {
            finished.add(future);
          }
          else if (this.synchronizer.isCancelled())
          {
            future.cancel(true);
          }
        }

        for (final Future<?> future : finished)
        {
          if (futures.contains(future))
          {
            futures.remove(future);
          }
        }

        if (futures.size() <= 0)
        {
          break;
        }

        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
          SyncFilesToGoogle.logger.error(CommonUtils.getErrorMessage(e), e);
        }
      }

      // shut down the executor manually
      this.executor.shutdown();
      int counter = 0;
      // Waits up to five rounds of 30 seconds. After the fifth timeout the counter reaches 5 and
      // run returns, and the finally block still closes the sessions.
      while (!this.executor.awaitTermination(30, TimeUnit.SECONDS))
      {
        counter++;

        if (counter > 4)
        {
          SyncFilesToGoogle.logger.debug("Terminating after too long waiting.");
          return;
        }

        SyncFilesToGoogle.logger.debug("Waiting too long while all emails are sent to Google.");
      }

    }
    catch (final Exception ex)
    {
      this.reportError(ex);
      SyncFilesToGoogle.logger.error(CommonUtils.getErrorMessage(ex), ex);
    }
    finally
    {
      // Runs whether the pass ended normally, by error or by the termination timeout.
      this.runAndCloseSessions(this.accountName);
    }
  }

  public final void resetMaxSessions()
  {
    synchronized (this.sessionStores)
    {
      this.maxSessions = 4;

    }
  }

  /**
   * True while fewer sessions are counted active than allowed. With maxSessions 4, three active
   * sessions leave a slot; after one reduceSessionLimit call, the same three leave none.
   */
  public final boolean hasFreeSessionSlot()
  {
    boolean hasFreeSlot = false;
    synchronized (this.sessionStores)
    {
      hasFreeSlot = this.activeSessions < this.maxSessions;
    }

    return hasFreeSlot;
  }

  /**
   * Takes a signed count, so a negative value lowers the active total.
   */
  public final void addActiveSessions(int counter)
  {
    synchronized (this.sessionStores)
    {
      this.activeSessions += counter;
    }
  }

  public final boolean shouldStop()
  {
    return this.synchronizer.isCancelled();
  }

  public final void incrementWaiting()
  {
    synchronized (this)
    {
      this.waitingThreads++;
    }
  }

  public final synchronized void incrementFinished()
  {
    this.finishedTasks++;
  }

  public enum FolderTypes
  {
    AllMail, Trash
  }

  /**
   * Marks the session free for reuse; its store stays open in sessionStores for the next
   * acquireSession.
   */
  public final void releaseSession(Session session)
  {
    this.updateSessionUsage(session, false, false);
  }

  /**
   * Every IMAP session this manager opened, with its connected store; its monitor also serializes
   * acquisition and guards the session limits.
   */
  private final HashMap<Session, Store> sessionStores  = new HashMap<Session, Store>();

  /**
   * Sessions currently handed to a worker, guarded by their own monitor so releaseSession does not
   * need the sessionStores lock.
   */
  private final ArrayList<Session>      sessionsInUse  = new ArrayList<Session>();

  /**
   * One routine for three uses. With isCheck it reports whether the session is in use; otherwise
   * isAdd marks the session used or clears it. It returns the membership afterwards, and a null
   * session gives false without touching the list.
   */
  private Boolean updateSessionUsage(Session session, Boolean isCheck, Boolean isAdd)
  {
    if (session == null)
      return false;

    synchronized (this.sessionsInUse)
    {
      if (isCheck)
        return this.sessionsInUse.contains(session);

      if (isAdd)
      {
        if (!this.sessionsInUse.contains(session))
          this.sessionsInUse.add(session);
      }
      else
      {
        if (this.sessionsInUse.contains(session))
          this.sessionsInUse.remove(session);
      }

      return this.sessionsInUse.contains(session);
    }
  }

  /**
   * Hands out an idle open store if one exists, opens a new one while under maxSessions, and
   * otherwise waits in 300 ms steps, giving up with null after 15 minutes. The sessionStores
   * monitor is held the whole time, sleeps included, so releaseSession, which locks only
   * sessionsInUse, is what frees a session meanwhile.
   */
  public final Entry<Session, Store> acquireSession() throws Exception
  {
    int counter = 0;
    Date maxWaitTime = new Date((new Date()).getTime() + 15 * 60 * 1000);
    synchronized (this.sessionStores)
    {
      while (true)
      {
        // The first entry not marked in use is claimed and returned as it stands.
        final Set<Entry<Session, Store>> set = this.sessionStores.entrySet();

        final Iterator<Entry<Session, Store>> iterator = set.iterator();

        while (iterator.hasNext())
        {
          final Entry<Session, Store> entry = iterator.next();

          if (!this.updateSessionUsage(entry.getKey(), true, false))
          {
            this.updateSessionUsage(entry.getKey(), false, true);

            return entry;
          }
        }

        if ((new Date()).getTime() > maxWaitTime.getTime())
        {
          SyncFilesToGoogle.logger.warn("Can't get a session too long time. imapSessions: "
              + this.sessionStores.size() + ". maxNumberImapSession: " + this.maxSessions + ".");
          break;
        }

        // At the limit, for example 4 stores all in use with maxSessions 4, the method sleeps and
        // scans again.
        if (this.sessionStores.size() >= this.maxSessions)
        {
          Thread.sleep(300);
        }
        else
        {

          Session session = null;
          Store gmailStore = null;
          // Up to two attempts; within one attempt, a failed connectStore triggers
          // FolderNames.reset and one immediate retry.
          for (counter = 1;; counter++)
          {
            try
            {
              session = FolderNames.createSession();
              try
              {
                gmailStore = FolderNames.connectStore(session, this.settings.getUserEmail(),
                    this.credential.getAccessToken());
              }
              catch (Exception ex)
              {
                SyncFilesToGoogle.logger.debug("Can't create store (" + ex.getClass() + "): "
                    + CommonUtils.getErrorMessage(ex));

                FolderNames.reset();

                gmailStore = FolderNames.connectStore(session, this.settings.getUserEmail(),
                    this.credential.getAccessToken());
              }

              Folder defaultFolder = gmailStore.getDefaultFolder();
              // Querying the default folder checks the new store before it is handed out; a
              // MessagingException from it goes to the retry handling below.
              defaultFolder.exists();

            }
            catch (MessagingException ex)
            {
              try
              {
                if (gmailStore != null)
                {
                  FolderNames.closeStore(gmailStore);
                  gmailStore = null;
                }
              }
              catch (Throwable e)
              {
              }

              // The server's connection cap lowers maxSessions and, while the limit stays above
              // zero, yields null so the caller gets no session. With 4 the limit drops to 3 and
              // null is returned; with 1 it drops to 0 and the exception is thrown below.
              if (ex instanceof AuthenticationFailedException)
              {
                if (CommonUtils.getErrorMessage(ex).contains("Too many simultaneous connections"))
                {
                  int newLimit = this.reduceSessionLimit(ex, session);
                  if (newLimit > 0)
                    return null;
                }
              }

              SyncFilesToGoogle.logger.warn("Can't open IMAP session and store, attempt: " + counter
                  + ", error: " + CommonUtils.getErrorMessage(ex));

              // Authentication failures are thrown at once; other errors get one more attempt.
              if (counter >= 2 || CommonUtils.getErrorMessage(ex).contains("[AUTHENTICATIONFAILED]")
                  || ex instanceof AuthenticationFailedException)
                throw ex;

              continue;
            }

            break;
          }

          // A new store is registered and marked in use before it is returned.
          this.sessionStores.put(session, gmailStore);

          this.updateSessionUsage(session, false, true);

          return new AbstractMap.SimpleEntry<Session, Store>(session, gmailStore);

        }

      }
    }

    return null;
  }

  /**
   * Forgets the session's store without closing it and lowers the limit by one, never below zero,
   * returning the new limit.
   */
  public final int reduceSessionLimit(Throwable ex, Session session)
  {
    synchronized (this.sessionStores)
    {
      if (session != null)
      {
        if (this.sessionStores.containsKey(session))
          this.sessionStores.remove(session);
      }

      if (this.maxSessions > 0)
        this.maxSessions--;

      SyncFilesToGoogle.logger.warn(
          "Decreasing number of concurrent IMAP session to " + this.maxSessions
              + ((ex == null) ? null : " Message: " + CommonUtils.getErrorMessage(ex)), ex);

      return this.maxSessions;
    }
  }

  /**
   * Open folders keyed by session and path; getFolderByType builds its keys from a fixed prefix
   * and the type name, which keeps them apart from plain paths.
   */
  private volatile HashMap<Entry<Session, String>, IMAPFolder> folderCache = new HashMap<Entry<Session, String>, IMAPFolder>();

  public final IMAPFolder getFolder(Entry<Session, Store> storeNfo, String outPath, boolean createIfDoesntExists)
      throws Exception
  {
    FolderNames.ensureConnected(storeNfo.getValue(), this);

    return this.getFolderByPath(storeNfo, null, "", outPath, createIfDoesntExists);
  }

  /**
   * Walks a slash-separated path one segment at a time, reusing cached open folders. Example
   * "A/B/C": the keys are "A", then "A/B", then "A/B/C", each segment looked up under the folder
   * found for the one before. A path starting with a slash finds it at index 0 and takes the whole
   * rest as one segment.
   */
  private IMAPFolder getFolderByPath(final Entry<Session, Store> storeNfo, IMAPFolder firstFolder, String parentPath,
      String folderName, boolean createIfDoesntExists) throws Exception
  {
    IMAPFolder currentFolder = null;
    while (true)
    {
      if (parentPath.length() > 0)
        parentPath += "/";

      String subFolderName;
      int foundIndex = 0;

      if ((foundIndex = folderName.indexOf("/")) > 0)
      {
        subFolderName = folderName.substring(0, foundIndex);
        folderName = folderName.substring(foundIndex + 1);
      }
      else
      {
        subFolderName = folderName;
        folderName = "";
      }

      final Entry<Session, String> currentFolderId = new AbstractMap.SimpleEntry<Session, String>(storeNfo.getKey(),
          parentPath + subFolderName);

      currentFolder = this.getCachedFolder(currentFolderId);

      // A cached folder that has closed is dropped and looked up again.
      if (currentFolder != null && !currentFolder.isOpen())
      {
        currentFolder = null;
        this.removeCachedFolder(currentFolderId);
      }

      if (currentFolder == null)
      {
        final IMAPFolder mboxFolder;

        if (firstFolder == null)
        {
          FolderNames.ensureConnected(storeNfo.getValue(), this);
          mboxFolder = FolderNames.getFolder(storeNfo.getValue(), subFolderName, this);
        }
        else
        {
          Store firstFolderStore = firstFolder.getStore();
          FolderNames.ensureConnected(firstFolderStore, this);

          mboxFolder = (IMAPFolder) firstFolder.getFolder(subFolderName);
        }

        currentFolder = FolderNames.resolveFolder(storeNfo.getValue(), mboxFolder, this);
        // When a segment cannot be resolved, nothing is cached. If it is the last segment the walk
        // yields null; an earlier one leaves the next segment to be looked up from the store root.
        if (currentFolder != null)
        {
          FolderNames.openFolder(storeNfo.getValue(), currentFolder, Folder.READ_WRITE, this);

          this.cacheFolder(currentFolderId, currentFolder);
        }
      }

      if (folderName.length() <= 0)
        return currentFolder;
      else
      {
        parentPath += subFolderName;
        firstFolder = currentFolder;
      }
    }
  }

  public final boolean isFinished()
  {
    synchronized (this.finished)
    {
      return this.finished;
    }
  }

  public final void markFinished()
  {
    synchronized (this.finished)
    {
      this.finished = true;
    }
  }

  /**
   * An entry holding null is removed and reported as a miss.
   */
  private IMAPFolder getCachedFolder(Entry<Session, String> folderId)
  {
    synchronized (this.folderCache)
    {
      if (this.folderCache.containsKey(folderId))
      {
        if (this.folderCache.get(folderId) != null)
        {
          return this.folderCache.get(folderId);
        }
        else
          this.folderCache.remove(folderId);
      }

      return null;
    }
  }

  private void cacheFolder(Entry<Session, String> folderId, IMAPFolder folder)
  {
    synchronized (this.folderCache)
    {
      if (this.folderCache.containsKey(folderId))
        this.folderCache.remove(folderId);

      this.folderCache.put(folderId, folder);
    }

  }

  private void removeCachedFolder(Entry<Session, String> folderId)
  {
    synchronized (this.folderCache)
    {
      if (this.folderCache.containsKey(folderId))
        this.folderCache.remove(folderId);
    }

  }

  /**
   * Finds the All Mail or Trash folder, opened read-write and cached per session. While it is
   * still closed, the method retries the open and returns null when the fifth retry is reached.
   */
  public final IMAPFolder getFolderByType(Entry<Session, Store> storeNfo, FolderTypes type) throws MessagingException
  {
    final Entry<Session, String> currentFolderId = new AbstractMap.SimpleEntry<Session, String>(storeNfo.getKey(),
        "Folder With Attribute: " + type);

    IMAPFolder matchingFolder = this.getCachedFolder(currentFolderId);

    if (matchingFolder != null && !matchingFolder.isOpen())
    {
      matchingFolder = null;
      this.removeCachedFolder(currentFolderId);
    }

    if (matchingFolder == null)
    {
      FolderNames.ensureConnected(storeNfo.getValue(), this);

      if (type == FolderTypes.AllMail)
        matchingFolder = FolderNames.getAllMailFolder(storeNfo.getValue(), this);
      else if (type == FolderTypes.Trash)
        matchingFolder = FolderNames.getTrashFolder(storeNfo.getValue(), this);
      else
        throw new MessagingException("Can't find folder: " + type);

      FolderNames.openFolder(storeNfo.getValue(), matchingFolder, Folder.READ_WRITE, this);

      this.cacheFolder(currentFolderId, matchingFolder);
    }

    int counter = 0;
    while (!matchingFolder.isOpen())
    {
      FolderNames.ensureConnected(storeNfo.getValue(), this);
      FolderNames.openFolder(storeNfo.getValue(), matchingFolder, Folder.READ_WRITE, this);
      counter++;

      if (counter >= 5)
      {
        SyncFilesToGoogle.logger.warn("Can't open exiting folder: " + type);
        return null;
      }
    }

    return matchingFolder;
  }

  /**
   * Drops every cached folder of the session, compared by identity. A still-connected store is
   * returned with its session. Otherwise the mapped store is closed and the session is forgotten
   * and freed, then acquireSession runs outside the lock, so the caller may get a different
   * session or null.
   */
  public final Entry<Session, Store> reconnectStore(Session session, Store store) throws Exception
  {
    synchronized (this.sessionStores)
    {
      ArrayList<Entry<Session, String>> foldersToRemove = new ArrayList<Entry<Session, String>>();
      synchronized (this.folderCache)
      {
        for (Entry<Entry<Session, String>, IMAPFolder> cacheEntry : this.folderCache.entrySet())
        {
          if (cacheEntry.getKey().getKey() == session)
          {
            foldersToRemove.add(cacheEntry.getKey());
          }
        }

        for (Entry<Session, String> folderToRemove : foldersToRemove)
        {
          this.folderCache.remove(folderToRemove);
        }
      }

      if (store.isConnected())
        return new AbstractMap.SimpleEntry<Session, Store>(session, store);

      try
      {
        if (this.sessionStores.containsKey(session))
        {
          Store closeStore = this.sessionStores.get(session);
          FolderNames.closeStore(closeStore);
        }
      }
      catch (Throwable e)
      {
        SyncFilesToGoogle.logger.debug("Error while closing session before reopening: "
            + CommonUtils.getErrorMessage(e));
      }

      if (this.sessionStores.containsKey(session))
        this.sessionStores.remove(session);

      this.updateSessionUsage(session, false, false);

    }

    return this.acquireSession();
  }

  /**
   * Every call forwards its message to the synchronizer, even after the first error is stored.
   */
  public final void reportError(final Exception exception)
  {
    synchronized (this)
    {
      if (this.error == null)
        this.error = exception;

      this.synchronizer.setErrorMessage(CommonUtils.getErrorMessage(exception));
    }
  }

  /**
   * Returns the stored error, or null while there is none. When there is one, the given thread is
   * logged with its stack and added to the synchronizer's thread list.
   */
  public final Exception finishThread(Thread worker)
  {
    synchronized (this)
    {
      if (this.error != null && worker != null)
      {
        synchronized (this.synchronizer.getThreads())
        {
          SyncFilesToGoogle.logger.debug("Finishing thread: " + worker.getName() + ". Stack: \n"
              + CommonUtils.getStackTrace(worker));

          this.synchronizer.getThreads().add(worker);
        }
      }

      return this.error;
    }

  }

  /**
   * Runs the bye task on its own thread and waits for it, so it can still use the open stores.
   * Only then is every store closed and the map emptied; sessionsInUse is left as it is.
   */
  private void runAndCloseSessions(String accountName)
  {
    try
    {
      Thread byeThread = new Thread(new EmailSyncTask(this.synchronizer.createByeTask(), this, this.synchronizer,
          this.emailsIndex, this.settings, accountName));
      byeThread.start();
      byeThread.join();

      ArrayList<Session> closeSessionKeys = new ArrayList<Session>();

      synchronized (sessionStores)
      {
        Set<Entry<Session, Store>> entries = sessionStores.entrySet();
        Iterator<Entry<Session, Store>> iterator = entries.iterator();

        Entry<Session, Store> entryStore = null;
        while (iterator.hasNext())
        {
          entryStore = iterator.next();

          // Null stores are skipped; the keys are collected first and removed after the iteration.
          if (entryStore.getValue() != null)
            FolderNames.closeStore(entryStore.getValue());

          closeSessionKeys.add(entryStore.getKey());
        }

        for (Session sessionToClose : closeSessionKeys)
        {
          sessionStores.remove(sessionToClose);
        }
      }

    }
    catch (Exception ex)
    {
      SyncFilesToGoogle.logger.error(CommonUtils.getErrorMessage(ex), ex);
    }
  }

}
