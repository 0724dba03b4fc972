package interfaces;

/**
 * Receives the events of a synchronization session (Synchronizer): status changes, progress,
 * messages, errors and the counters of added, updated and removed items.
 */
public interface IMainFormListener {

  /** The stages and results of a synchronization session */
  enum SyncStatus {
    PREPARING, SYNCHRONIZING, SYNC_BY_REFS, SYNC_READ_MARKS, SYNC_DELETED_LOTUS_DOCS, SYNC_WAIT_REMAININGS,
    GOOGLE_IS_BUSY_SUSPEND, COMPLETED, COMPLETED_WITH_ERROR, CANCELLED, TRIAL_EXCEPTION, LICENSE_EXPIRED_EXCEPTION
  }

  void onProgress(int percent);

  /** @return the status shown before this one */
  SyncStatus onStatusUpdate(SyncStatus status);

  void onFinalStatus(SyncStatus status);

  void onFinally();

  void onSyncStarted();

  void onMailSyncEnded();

  void onError(String message);

  void onMessage(String message);

  void onAddedToGoogle();

  void onUpdatedInGoogle();

  void onRemovedFromGoogle();

  void onAddedToNotes();

  void onUpdatedInNotes();

  void onRemovedFromNotes();

  void onEmailAddedToGoogle();

  void onEmailUpdatedInGoogle();

  void onEmailRemovedFromGoogle();

  void onEmailUpdatedInNotes();

  void onEmailRemovedFromNotes();
}
