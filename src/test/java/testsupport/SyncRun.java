/*
 * Test listener that builds a Synchronizer as if started by the button, subscribes itself to it
 * and keeps what the sync reports. Status updates, errors and messages are appended to lists, the
 * final status goes to result, onFinally sets finished, and each mail added to or updated in
 * Google raises uploads. Every other callback is ignored. sync() builds a run for both contacts
 * and mail with no restore files and calls run() on the calling thread before handing it back.
 */
package testsupport;

import Syncronization.Synchronizer;

import interfaces.IMainFormListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a Synchronizer as the start does and records what it tells its listener.
 */
public class SyncRun implements IMainFormListener {

  public SyncStatus result = null;
  public final List<String> errors = new ArrayList<String>();
  public final List<String> messages = new ArrayList<String>();
  public final List<SyncStatus> statuses = new ArrayList<SyncStatus>();
  public volatile boolean finished = false;
  /** Mail added to or updated in Google */
  public int uploads = 0;

  public final Synchronizer synchronizer;

  /**
   * A non-null file list is copied before it is handed over, so later changes to the caller's list
   * don't reach the synchronizer; null leaves the restore files unset.
   */
  public SyncRun(Synchronizer.SyncType type, List<String> files) throws Exception {
    synchronizer = new Synchronizer(type, Synchronizer.SyncInitiator.Button, null);
    synchronizer.addListener(this);
    if (files != null) {
      synchronizer.setRestoreFiles(new ArrayList<String>(files));
    }
  }

  /** Runs a mail and contacts sync to its end */
  public static SyncRun sync() throws Exception {
    SyncRun run = new SyncRun(Synchronizer.SyncType.ContAndMail, null);
    run.synchronizer.run();
    return run;
  }

  @Override public void onProgress(int percent) { }
  @Override public synchronized SyncStatus onStatusUpdate(SyncStatus status) { statuses.add(status); return status; }
  @Override public void onFinalStatus(SyncStatus status) { result = status; }
  @Override public void onFinally() { finished = true; }
  @Override public void onSyncStarted() { }
  @Override public void onMailSyncEnded() { }
  @Override public synchronized void onError(String message) { errors.add(message); }
  @Override public synchronized void onMessage(String message) { messages.add(message); }
  @Override public void onAddedToGoogle() { }
  @Override public void onUpdatedInGoogle() { }
  @Override public void onRemovedFromGoogle() { }
  @Override public void onAddedToNotes() { }
  @Override public void onUpdatedInNotes() { }
  @Override public void onRemovedFromNotes() { }
  @Override public synchronized void onEmailAddedToGoogle() { uploads++; }
  @Override public synchronized void onEmailUpdatedInGoogle() { uploads++; }
  @Override public void onEmailRemovedFromGoogle() { }
  @Override public void onEmailUpdatedInNotes() { }
  @Override public void onEmailRemovedFromNotes() { }
}
