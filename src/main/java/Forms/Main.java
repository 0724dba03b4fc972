package Forms;

import Syncronization.Settings;
import Syncronization.Synchronizer;

import Utils.UpdateChecker;

import interfaces.IMainFormListener;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * The start of the program. Commands:
 * <pre>
 *   settings                  opens the settings dialog (the default)
 *   sync                      synchronizes now, then every auto-sync interval while auto sync is on
 *   restore-mail FILE...      puts EML files back into Google
 *   restore-contacts FILE...  puts contacts files back into Google
 * </pre>
 * It prints the events of each synchronization on the console; Ctrl+C cancels a running one.
 */
public final class Main implements IMainFormListener {

  private static final String USAGE = "Usage: Main [settings | sync | restore-mail FILE... | restore-contacts FILE...]";

  private SyncStatus status = SyncStatus.PREPARING;
  private SyncStatus finalStatus = null;
  private int lastProgress = -1;
  private volatile Synchronizer running = null;
  private volatile Thread runner = null;

  public static void main(String[] args) throws Exception {
    // Logging writes under the config home, so its folder is fixed before anything logs.
    System.setProperty(Settings.HOME_PROPERTY, Settings.getConfigHome());
    String command = args.length > 0 ? args[0] : "settings";
    ArrayList<String> files = new ArrayList<String>(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
    checkForUpdate(true);
    Main main = new Main();
    int code;
    switch (command) {
      case "settings":
        code = main.showSettings();
        break;
      case "sync":
        code = main.syncLoop();
        break;
      case "restore-mail":
        code = main.run(Synchronizer.SyncType.RestoringToGoogle, Synchronizer.SyncInitiator.ManualRestore, files);
        break;
      case "restore-contacts":
        code = main.run(Synchronizer.SyncType.ContRestoringToGoogle, Synchronizer.SyncInitiator.ManualRestore, files);
        break;
      default:
        System.err.println(USAGE);
        code = 2;
    }
    System.exit(code);
  }

  /** Checks for a newer version: at the start when asked to, and once a day when asked to */
  static void checkForUpdate(boolean atStart) {
    Settings settings = new Settings();
    boolean due = settings.isCheckUpdateDaily() && System.currentTimeMillis() - settings.getLastUpdateCheck().getTime() > 86400000L;
    if ((atStart && settings.isCheckUpdateOnStart()) || due) {
      try {
        UpdateChecker.checkForUpdate(null, false, settings, settings);
      }
      catch (Exception e) {
        System.out.println("Can't check for updates: " + e.getMessage());
      }
    }
  }

  /** Opens the settings dialog and returns when it is closed */
  int showSettings() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      SettingsDialog dialog = new SettingsDialog(null);
      dialog.pack();
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
    });
    return 0;
  }

  /** Synchronizes once, then again every auto-sync interval while auto sync is on */
  int syncLoop() throws InterruptedException {
    Runtime.getRuntime().addShutdownHook(new Thread(this::cancel, "ASM Cancel"));
    int code = run(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Button, null);
    Settings settings;
    while ((settings = new Settings()).isAutoSync()) {
      System.out.println("Next synchronization in " + settings.getAutoSyncInterval() + " minute(s).");
      Thread.sleep(settings.getAutoSyncInterval() * 60000L);
      checkForUpdate(false);
      code = run(Synchronizer.SyncType.ContAndMail, Synchronizer.SyncInitiator.Auto, null);
    }
    return code;
  }

  /** Runs one synchronization to its end; 0 when it completed */
  int run(Synchronizer.SyncType type, Synchronizer.SyncInitiator initiator, ArrayList<String> files) throws InterruptedException {
    finalStatus = null;
    lastProgress = -1;
    try {
      Synchronizer synchronizer = new Synchronizer(type, initiator, null);
      synchronizer.addListener(this);
      if (files != null) {
        synchronizer.setRestoreFiles(files);
      }
      runner = new Thread(synchronizer, "ASM SyncMain");
      running = synchronizer;
      runner.start();
      runner.join();
    }
    catch (InterruptedException e) {
      throw e;
    }
    catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
      return 1;
    }
    finally {
      running = null;
    }
    return finalStatus == null || finalStatus == SyncStatus.COMPLETED ? 0 : 1;
  }

  /** Cancels the running synchronization and waits for its end */
  private void cancel() {
    Synchronizer synchronizer = running;
    if (synchronizer != null) {
      System.out.println("Cancelling...");
      synchronizer.cancel();
      try {
        runner.join();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public synchronized void onProgress(int percent) {
    if (percent != lastProgress) {
      lastProgress = percent;
      System.out.println("Progress: " + percent + "%");
    }
  }

  @Override
  public synchronized SyncStatus onStatusUpdate(SyncStatus newStatus) {
    SyncStatus previous = status;
    status = newStatus;
    System.out.println("Status: " + newStatus);
    return previous;
  }

  @Override
  public void onFinalStatus(SyncStatus result) {
    finalStatus = result;
    System.out.println("Result: " + result);
  }

  @Override
  public void onFinally() {
    System.out.println("Finished.");
  }

  @Override
  public void onSyncStarted() {
    System.out.println("Synchronization started.");
  }

  @Override
  public void onMailSyncEnded() {
    System.out.println("Mail synchronization ended.");
  }

  @Override
  public void onError(String message) {
    System.out.println("Error: " + message);
  }

  @Override
  public void onMessage(String message) {
    System.out.println("Message: " + message);
  }

  // The counters are summed up in the log at the end of each stage.
  @Override public void onAddedToGoogle() { }
  @Override public void onUpdatedInGoogle() { }
  @Override public void onRemovedFromGoogle() { }
  @Override public void onAddedToNotes() { }
  @Override public void onUpdatedInNotes() { }
  @Override public void onRemovedFromNotes() { }
  @Override public void onEmailAddedToGoogle() { }
  @Override public void onEmailUpdatedInGoogle() { }
  @Override public void onEmailRemovedFromGoogle() { }
  @Override public void onEmailUpdatedInNotes() { }
  @Override public void onEmailRemovedFromNotes() { }
}
