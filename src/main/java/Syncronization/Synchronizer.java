package Syncronization;

import Contacts.ContactsSync;
import Contacts.ContactsSyncer;

import Forms.SettingsDialog;

import Utils.CancelledException;
import Utils.LotusHelper;
import Utils.SyncException;
import Utils.ConfigHelper;
import Utils.CommonUtils;
import Utils.HashUtils;
import Utils.license.LicenseChecker;

import Xml.Index.EmailIndexEntry;
import Xml.Index.EmailsIndex;

import com.google.api.client.auth.oauth2.Credential;

import interfaces.IMainFormListener;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.mail.MessagingException;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;
import lotus.domino.Session;

import org.apache.log4j.Logger;

/**
 * Drives one synchronization session. run() dispatches on syncType. For mail and restore, this
 * thread produces SyncTask objects into tasks, and a SyncFilesToGoogle thread consumes them
 * through nextTask, removeTask and releaseTask. Setting finished tells the consumer that no more
 * tasks will be queued.
 */
public final class Synchronizer implements Runnable {

/** Logger */
static Logger LOG = Logger.getLogger("mainlogger");

/**
 * Enumeration with possible types of synchronization process
 */
public enum SyncType { RestoringToGoogle, ContRestoringToGoogle, ContAndMail };

/**
 * Enumeration with possible initiators of synchronization process.
 * Used for logging purposes only.
 */
public enum SyncInitiator { Button, TrayItem, Settings, ManualRestore, Auto };

/** Current type of synchronization */
private SyncType syncType;

/** Type of initiator of this synchronization */
private SyncInitiator syncInitiator;

/** Parent modal dialog */
private final Window parentWindow;

/** Application settings */
private Settings settings;

/** Index of synced emails */
private EmailsIndex emailsIndex;

/** Resolve folders of an email */
private FolderResolver folderResolver;

/** The error message to be displayed for the user if we need to cancel */
private String errorMessage;

/** The class holding the counters of various synchronization events */
private SyncCounters syncCounters = new SyncCounters();

/** Flag to suspend synchronization (usually to Google side) */
private Date busyUntil = null;

/** Busy status to display for user */
private IMainFormListener.SyncStatus busyStatus = IMainFormListener.SyncStatus.PREPARING;

/** Synced files to process */
private volatile HashMap<String, SyncTask> tasks = new HashMap<String, SyncTask>();
/**
 * Keys handed out by nextTask and not yet removed or released. A key listed here is skipped by
 * nextTask, so one task never goes to two consumers at once. It is changed only while holding the
 * tasks monitor.
 */
private volatile ArrayList<String> activeTaskKeys = new ArrayList<String>();

/** List of listeners to notify */
private ArrayList<IMainFormListener> listeners = new ArrayList<IMainFormListener>();

/** Finished flag  */
private volatile boolean finished = false;

/** Cancelled flag. If cancelled all work threads must be stopped immediately */
private volatile boolean cancelled = false;

/** Counts errors in documents */
private int mailErrorCount = 0;

/** Name of current user */
private String userName = "";

/** Link between unid and email key */
private HashMap<String, String> unidToKey = new HashMap<String, String>();

/** Read marks from Google (key -> isRead) */
private volatile HashMap<String, Boolean> unreadMarks = new HashMap<String, Boolean>();

/** List of deleted unids on Google to be deleted in Notes  */
private volatile ArrayList<String> deletedUnids = new ArrayList<String>();

/** Counts deleted Notes docs */
private int deletedCount = 0;

/** Files to be restored to Google */
private volatile ArrayList<String> restoreFiles = null;

/** Session ID used in temporary EML file names */
private String sessionId = CommonUtils.generateId();

/** Google sync thread */
private SyncFilesToGoogle googleSyncThread = null;

/**
 * Constructor
 * @param parentDialog The parent dialog
 * @throws Exception 
 */
public Synchronizer(SyncType syncType, SyncInitiator syncInitiator, Window parentDialog)
throws Exception {
	// Store parameters to local properties
	this.syncType = syncType;
    this.syncInitiator = syncInitiator;
	this.parentWindow = parentDialog;
	
	// Load general icons
	SettingsDialog.loadAppIcons();
	
	// Initialize the Notes connection
	LotusHelper.initialize();

	// Read Settings from the file
    settings = new Settings();
	// The constructor fails before any temporary files are cleared when settings are missing.
	if (settings.isNotConfigured()) {
		throw new IllegalArgumentException("Please configure settings before synchronization.");
	}
	
	// Clear temporary files
	clearOldTempFiles(ConfigHelper.getDirectory("Awesync.Mail"));
	
	LOG.debug("Sync session ID: " + this.sessionId);
}

/**
 * @param restoreFiles The restoreFiles to set.
 */
public final void setRestoreFiles(final ArrayList<String> restoreFiles) {
    synchronized (this) {
        this.restoreFiles = restoreFiles;
    }
}

/**
 * Main job of synchronization
 */
@Override
public final void run() {
	try {
		// Start processing synchronization on a new thread
		switch (syncType) {
			// Restore emails to Google
			case RestoringToGoogle: {
				Thread.currentThread().setName("ASM EML Restoring");
				LOG.info("Restoring of EML files to Google started.");
				
				// Wait for the list of files to restore
				while (true) {
					// Waits under the same lock as setRestoreFiles, polling every 300 ms. An
					// interrupt returns before anything starts, and the outer finally still
					// notifies listeners.
					synchronized (this) {
						if (restoreFiles != null) { break; }
					}
					
					try { Thread.sleep(300); }
					catch (InterruptedException e) { return; }
				}
				
				// Authorize
				Credential credential = SettingsDialog.authorizeGoogleAccount(parentWindow, settings, null, false);
				
				// Start sync to Google thread
				SyncFilesToGoogle syncFilesToGoogle = new SyncFilesToGoogle(this, settings, credential, emailsIndex, sessionId);
				syncFilesToGoogle.start();
				
				// Push files to Google
				for (int i = 0; i < restoreFiles.size(); i++) {
					// Wait if Google is busy
					if (waitWhileBusy()) { return; }
					
					// Read the headers of the EML file
					HashMap<String, ArrayList<String>> emlHeaders = LotusDocReaderToInputStream.EmlHeaderReader.readHeaders(restoreFiles.get(i));
					
					// Push file for restoring to Google if it is valid
					if (emlHeaders.containsKey("Message-ID")) {
						String messageId = emlHeaders.get("Message-ID").get(0);
						
						// The Message-ID is used unless the file carries X-Lotus-UniversalID.
						// Files without a Message-ID are skipped entirely.
						String uniqueId = messageId;
						if (emlHeaders.containsKey("X-Lotus-UniversalID")) {
							uniqueId = emlHeaders.get("X-Lotus-UniversalID").get(0);
						}
						
						File fl = new File(restoreFiles.get(i));
						// The file path is the task key, so removeTask deletes the restored EML
						// when its task completes.
						addTask(restoreFiles.get(i), "", uniqueId, null, null, null,
							    new String[] { "-INBOX-" }, true, true, // isMarkRead, isNew
							    Action.RestoreEmailToGoogle, fl.length());
					}
				}
				
				// Tell the thread the queue is finished
				finished = true;
				
				// Wait for thread to finish
				syncFilesToGoogle.join();
				// Reached only after the consumer thread has ended.
				break;
			}
			
			// Restore contacts to Google
			case ContRestoringToGoogle:
				Thread.currentThread().setName("ASM XML Restoring");
				LOG.info("Restoring of contacts to Google started.");
				
				// Restore contacts to Google; the outer finally notifies listeners on finish
				try {
					ContactsSync.restore(restoreFiles, settings);
				}
				catch (Exception e) {
					LOG.error(CommonUtils.getErrorDetails(e), e);
				}
				
				break;
			
			// Default synchronization
			case ContAndMail: {
				// Set descriptive thread name
				if (!Thread.currentThread().getName().startsWith("ASM ")) {
					Thread.currentThread().setName("ASM SyncMain");
				}
				
				// Write to log
				LOG.info("Synchronization started (" + syncInitiator + ").");
				
				// Sync status results
				IMainFormListener.SyncStatus mailResult  = IMainFormListener.SyncStatus.COMPLETED;
				IMainFormListener.SyncStatus contResult = IMainFormListener.SyncStatus.COMPLETED;
				
				// Fire start events
				notifyListenersStart();
				
				// Sync mail if allowed
				if (settings.isMailSyncEnabled()) {
					if (!cancelled) {
						mailResult = syncMail();
					}
				} else {
					LOG.info("Mail synchronization not enabled, skipped.");
				}
				
				// Sync contacts if allowed
				if (settings.isContactsSyncEnabled()) {
					if (!cancelled) {
						contResult = syncContacts();
					}
				} else {
					LOG.info("Contacts synchronization not enabled, skipped.");
				}
				
				// Set the latest sync status
				setStatus((cancelled ? IMainFormListener.SyncStatus.CANCELLED :
					            (mailResult != IMainFormListener.SyncStatus.COMPLETED ? mailResult : contResult)));
				
				// Write to log
				if (cancelled) {
					LOG.info("Synchronization cancelled.");
				}
				
				break;
			}
		}
	}
	catch (Exception e) {
		LOG.error(CommonUtils.getErrorDetails(e), e);
	}
	finally {
		// Notify listeners on finish
		notifyListenersFinally();
	}
}
	
/**
 * Called when an item is added to Google
 */
public final void notifyAddedToGoogle() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onAddedToGoogle(); }
	
	// Increment counter
	syncCounters.incrementAddedToGoogle();
}

/**
 * Called when an item is updated in Google
 */
public final void notifyUpdatedInGoogle() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onUpdatedInGoogle(); }
	
	// Increment counter
	syncCounters.incrementUpdatedInGoogle();
}

/**
 * Called when an item is removed from Google
 */
public final void notifyRemovedFromGoogle() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onRemovedFromGoogle(); }
	
	// Increment counter
	syncCounters.incrementRemovedFromGoogle();	
}

/**
 * Called when an item is added to Lotus Notes
 */
public final void notifyAddedToNotes() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onAddedToNotes(); }
	
	// Increment counter
	syncCounters.incrementAddedToNotes();
}

/**
 * Called when an item is updated in Lotus Notes
 */
public final void notifyUpdatedInNotes() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onUpdatedInNotes(); }
	
	// Increment counter
	syncCounters.incrementUpdatedInNotes();
}

/**
 * Called when an item is deleted in Lotus Notes
 */
public final void notifyRemovedFromNotes() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onRemovedFromNotes(); }
	
	// Increment counter
	syncCounters.incrementRemovedFromNotes();
}

/**
 * Class to count all synchronizer events
 */
final class SyncCounters {
	// All private properties are synchronized by this
	private volatile int addedToGoogle = 0;
	private volatile int updatedInGoogle = 0;
	private volatile int removedFromGoogle = 0;
	private volatile int addedToNotes = 0;
	private volatile int updatedInNotes = 0;
	private volatile int removedFromNotes = 0;
	
	/**
	 * Called when an item is added to Google
	 */
	public final void incrementAddedToGoogle() {
		synchronized (this) { addedToGoogle++;}
	}
	
	/**
	 * Called when an item is updated in Google
	 */
	public final void incrementUpdatedInGoogle() {
		synchronized (this) { updatedInGoogle++;}
	}
	
	/**
	 * Called when an item is deleted from Google
	 */
	public final void incrementRemovedFromGoogle() {
		synchronized (this) { removedFromGoogle++;}
	}
	
	/**
	 * Called when an item is added to Lotus Notes
	 */
	public final void incrementAddedToNotes() {
		synchronized (this) { addedToNotes++;}
	}
	
	/**
	 * Called when an item is updated in Lotus Notes
	 */
	public final void incrementUpdatedInNotes() {
		synchronized (this) { updatedInNotes++;}
	}
	
	/**
	 * Called when an item is deleted in Lotus Notes
	 */
	public final void incrementRemovedFromNotes() {
		synchronized (this) { removedFromNotes++;}
	}
	
	/**
     * Get string describing the current status of counters
     */
    public final String describe() {
    	// Counters are read without the lock. volatile makes the latest values visible.
    	return String.format("Added to Google: %s. Updated in Google: %s. Removed from Google: %s. " + 
    	                     "Added to IBM Notes: %s. Updated in IBM Notes: %s. Removed from IBM Notes: %s.",
    	                      addedToGoogle, updatedInGoogle, removedFromGoogle, addedToNotes, updatedInNotes, removedFromNotes);
    }
}

/**
 * Add a listener to list of synchronization events listeners
 * @param listener Listener to add 
 */
public final void addListener(final IMainFormListener listener) {
	listeners.add(listener);
}

/**
 * Synchronize contacts
 * @return Status result of contacts synchronization
 * @throws IOException 
 * @throws SyncException 
 */
private IMainFormListener.SyncStatus syncContacts() throws IOException, SyncException {
    ContactsSyncer contactsSyncer = null;
    
    // A new counter set means the summary logged at the end covers contacts only.
    this.syncCounters = new SyncCounters();
    LOG.info("Contacts Synchronization started.");
    IMainFormListener.SyncStatus result = IMainFormListener.SyncStatus.COMPLETED;
	
	try {
		checkLicenseAndSettings();
	    
	    contactsSyncer = new ContactsSyncer(this.settings, this, false);
	    result = contactsSyncer.synchronize();
		
		// Save settings
		settings.save();
		
		// Set the latest sync status
		notifyProgress(100);
		
		// Store the successful sync
		if (result == IMainFormListener.SyncStatus.COMPLETED) {
			settings.setContactsSyncSucceeded(true);
			settings.storeContactsSyncState();
		}
	}
	catch (Throwable e) {
		String errorText = (e instanceof LicenseChecker.TrialExpiredException ? "Trial period expired." : CommonUtils.getErrorDetails(e));
		 
		if (e instanceof LicenseChecker.TrialExpiredException) {
			LOG.error("Trial period expired.");
		}
		else {
			LOG.error(errorText, e);			
		}
		
		// Set result
		if (!(e instanceof CancelledException) && !(e instanceof InterruptedException)) {
			setErrorMessage(errorText);
		}
		result = (e instanceof LicenseChecker.TrialExpiredException ? IMainFormListener.SyncStatus.TRIAL_EXCEPTION :
			      IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR);
	}
	finally {
		if (errorMessage != null || cancelled) {
		    // errorMessage is never cleared, so an error set earlier by the mail stage also gives
		    // COMPLETED_WITH_ERROR here. TRIAL_EXCEPTION is kept.
		    result = (errorMessage != null && result != IMainFormListener.SyncStatus.TRIAL_EXCEPTION ? IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR : result);
		}
		if (settings != null) { settings.save(); }
		
		// Clear temporary files created by contacts synchronization
		if (contactsSyncer != null && contactsSyncer.tempFiles != null) { contactsSyncer.tempFiles.deleteAll(); }
		
		// Release the Lotus Connection
	    LotusHelper.release(true);
	    LOG.info("Contacts Synchronization complete. " + syncCounters.describe());
	}

	return result;
}

/**
 * Synchronize mail
 * @return Status result of mail synchronization
 */
private IMainFormListener.SyncStatus syncMail() {
	// Write to Log
	LOG.info("Mail Synchronization started.");
	Date lastSyncDate = new Date();
	IMainFormListener.SyncStatus result = IMainFormListener.SyncStatus.COMPLETED;
	
	// Reset current error count
	mailErrorCount = 0;

	try {
		// Initialize Lotus Connection
		Session session = LotusHelper.createSession(settings.getNotesPassword(), settings);
		LOG.debug(String.format("Notes: %s, Data: %s, Program: %s, TZ: %s",
					session.getNotesVersion().trim(),
					session.getEnvironmentString("Directory", true).trim(),
					session.getEnvironmentString("NotesProgram", true).trim(),
					session.getEnvironmentString("Timezone", true).trim() + " " +
					session.getEnvironmentString("DST", true).trim() + " " +
					session.getEnvironmentString("DSTLAW", true).trim()));
		LOG.debug(String.format("Proxy: %s",
					!settings.isProxyEnabled() ? "Direct" :
					settings.isSystemProxy() ? "IE" :
					settings.getProxyProtocol() + "://" + settings.getProxyHost() + ":" + settings.getProxyPort()));
		
		// Disable MIME conversion of the session
		session.setConvertMime(false);
		session.setConvertMIME(false);
		boolean isNotes85OrHigher = (LotusHelper.getNotesVersionNumber() >= LotusHelper.getMinimumVersionNumber());
		
		// Init database (mail file)
		Database emailDb = LotusHelper.openDatabase(session, (settings.isLocalDatabase() ? "" : settings.getNotesServer()), settings.getMailFile());
		LOG.debug("Db: " + emailDb.getServer() + "!!" + emailDb.getFilePath() + ". Access: " + emailDb.getCurrentAccessLevel());
        
        // Get name of database owner
        Document profileDoc = null;
        try {
        	profileDoc = emailDb.getProfileDocument("CalendarProfile", "");
        	ArrayList<String> items = LotusHelper.getItemValues(profileDoc, "Owner");
            // The owner comes from the calendar profile. Any failure, including the deliberate one
            // for an empty owner, falls back to the session user name.
            if (items.size() <= 0 || CommonUtils.isEmpty(items.get(0))) {
            	throw new NotesException(5001, "Database owner is not defined.");
            }
            userName = items.get(0);
        }
        catch (Exception e) {
        	userName = session.getUserName();
        }
        finally {
        	if (profileDoc != null) {
        		try { profileDoc.recycle(); }
        		catch (NotesException e) { }
        	}
        }
        
        // Ensure replica ID is valid
        String replicaId = emailDb.getReplicaID();

        // Build the index name
        String index = "mail_" + HashUtils.hash((replicaId + "_" + settings.getGoogleAccount().toLowerCase()).getBytes("UTF-8"));
        // Index names are capped at 40 characters, "mail_" plus the hash. Any change here points
        // the session at a different index file.
        if (index.length() > 40) { index = index.substring(0, 40); }
        
        emailsIndex = new EmailsIndex(Settings.getConfigHome() + index);
	    
	    // Perform checks whether this session is still valid
	    checkLicenseAndSettings();
	    
	    // Initialize folder resolver
	    folderResolver = new FolderResolver(emailDb, this); 

        // Authorize
        Credential credential = SettingsDialog.authorizeGoogleAccount(parentWindow, settings, null, false);
        
        // Create synced files thread
        googleSyncThread = new SyncFilesToGoogle(this, settings, credential, emailsIndex, sessionId);
        googleSyncThread.start();

        // Init a search date
        Date searchDate = LotusHelper.parseDate(session, settings.getLastSyncDate());
        
        // Check if we have never synced and we need to sync only limited amount of days
        GregorianCalendar minDate = new GregorianCalendar();
        minDate.setTimeInMillis(searchDate.getTime());
        if (minDate.getTimeInMillis() == settings.defaultDate.getTime() && settings.getDaysBack() < 200) {
        	// On a first sync with fewer than 200 days back, the search starts daysBack + 1 days
        	// before now. For example, daysBack 30 searches from 31 days ago.
        	minDate.setTime(new Date(CommonUtils.getCurrentDate().getTime() - (long)((settings.getDaysBack() + 1) * 24 * 60 * 60L * 1000L)));
        }
        
		DateTime dt = null;
		DocumentCollection docsCollection = null;
	    
	    // Get documents to process
		if (minDate.getTimeInMillis() != settings.defaultDate.getTime() && !settings.isSyncAll()) {
            LOG.debug("Searching since: " + minDate.getTime());
            dt = session.createDateTime(minDate);
            // A limit of 0 returns every matching document.
            docsCollection = emailDb.search("Form=\"Memo\" | Form=\"Reply\" | Form=\"Notice\" | Form=\"Appointment\"", dt, 0);
            LOG.debug("Finding by date " + dt.toString() + ". Db: " + emailDb.getServer() + "!!" + emailDb.getFilePath() + ". Unprocessed: " +
	        		  docsCollection.getCount() + ". All: " + emailDb.getAllDocuments().getCount() + ".");
        } else {
            docsCollection = emailDb.getAllDocuments();
            LOG.debug("Finding all docs. Db: " + emailDb.getServer() + "!!" + emailDb.getFilePath() + ". All docs cnt: " +
	        		  docsCollection.getCount() + ".");
        }
            
        // Prepare help variable
        SyncProgress progress = new SyncProgress();
        
        // Synchronise modified and unread docs
        syncModifiedDocs(session, emailDb, isNotes85OrHigher, docsCollection, googleSyncThread, progress);
		
        // Synchronise docs whose folders were changed
        syncChangedFolders(session, emailDb, isNotes85OrHigher, googleSyncThread, progress);
        
        // Sync read marks if they were set in Google
        syncReadMarks(emailDb);
        
        // Go through the messages and delete Notes docs which was deleted in Google
        syncDeletedLotusDocs(session, emailDb);
        
        // Finish our job. The remaining await: 
        // 1) docs for read/unread mark sync from Google to Notes;
        // 2) docs for deletion from Notes
        waitForRemaining(session, emailDb);
        
        // Show a message if we need so
        if (this.deletedCount > 0) {
        	LOG.info("Deleted from Notes: " + this.deletedCount);
        }

	    // Set the latest sync status
	    notifyProgress(100);
        
        // Sync is finished
        this.finished = true;
    }
    catch (Throwable e) {
        String errorText;
        
        if (e instanceof LicenseChecker.TrialExpiredException) {
        	errorText = "Trial period expired.";
        	LOG.error(errorText);
        	result = IMainFormListener.SyncStatus.TRIAL_EXCEPTION;
        } else if (e instanceof LicenseChecker.LicenseExpiredException) {
        	// The expiry date text from the exception is added when it is present.
        	errorText = "Product key expired" + (e.getMessage() != null && e.getMessage().length() > 0 ? " on " + e.getMessage() : "") +  ".";
        	LOG.error(errorText);
        	result = IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION;
        }
        else {
    	    // Get exception's details
    	    errorText = CommonUtils.getErrorDetails(e);
    
            // Error text containing this marker is shown to the user as a wrong-password message.
            if (errorText.contains("CS_WRITE_DISABLE_IMPLICIT_SCHEDULING")) {
        	    errorText = "IBM Notes ID password you entered is incorrect.";
            }
            
    		// Synchronization error occurred. Write error to the log
    	    LOG.error(errorText, e);
    	    result = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
        }
    	
        // Notify listeners on error
        if (!(e instanceof CancelledException) && !(e instanceof InterruptedException)) {
		    setErrorMessage(errorText);
        }
    }
    finally {
    	// finished is set before the join so the consumer can drain the queue and stop. The join
    	// makes sure all tasks are done before the index is closed and the temporary files are
    	// deleted.
    	try {
    		this.finished = true;
        
		    // Wait for the sync files to Google thread to complete
		    try { 
			    if (googleSyncThread != null) {
				    googleSyncThread.join();
				    googleSyncThread = null;
			    }
		    }
		    catch (InterruptedException e) {
			    LOG.debug(CommonUtils.getErrorDetails(e), e);
		    }
	        
		    // Show a message if we need so
		    if (errorMessage != null || cancelled) {
			    // With an error or a cancel, the last sync date is not moved forward, so the next
			    // run searches from the same point. Trial and license statuses are kept rather
			    // than replaced.
			    result = (errorMessage != null && result != IMainFormListener.SyncStatus.TRIAL_EXCEPTION && result != IMainFormListener.SyncStatus.LICENSE_EXPIRED_EXCEPTION ?
					  IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR : result);
		    }
		    else {
			    // Save last sync options when no error
			    settings.setLastSyncDate(lastSyncDate);
			    settings.setLastMailSyncTime(new Date());
			    settings.setMailSyncManual(false);
		    }
		
		    // Save the settings and the index
            if (settings != null) { settings.save(); }
            if (emailsIndex != null) { emailsIndex.close(); }
            
            // Conversion failures alone downgrade a clean result and give the user a message.
            if (mailErrorCount > 0 && result == IMainFormListener.SyncStatus.COMPLETED) {
            	result = IMainFormListener.SyncStatus.COMPLETED_WITH_ERROR;
            	this.setErrorMessage("Couldn't parse " + mailErrorCount + " IBM Notes document(s). See log for details.");
            }
            
		    LotusHelper.release(true);
		
		    // Clear temporary EML files
		    deleteTempFiles();
	        
		    // Fire logging code
		    LOG.info("Mail Synchronization complete. " + syncCounters.describe());
            
            // Notify listeners on finish
            notifyListenersEnd();
        } 
        catch (Throwable e) {
        	// Errors raised while cleaning up are only logged, so the result computed above is
        	// still returned.
        	LOG.error("Error in ProcessSynchronization1/finally: " + CommonUtils.getErrorDetails(e), e);
        }
    }
	
    return result;
}

/**
 * Check the license and adjust the trial counters
 * @throws LicenseChecker.TrialExpiredException
 * @throws SyncException 
 */
private void checkLicenseAndSettings()
throws LicenseChecker.LicenseException, LicenseChecker.TrialExpiredException, SyncException, LicenseChecker.LicenseExpiredException {
    // Initialize the statuses and counters
    try {
        if (settings.isTrialMode()) {
    	    // Get a list of all the entries in index
    	    ArrayList<Map.Entry<String, EmailIndexEntry>> list = emailsIndex == null ? new ArrayList<Map.Entry<String, EmailIndexEntry>>()
    	        : emailsIndex.getSortedEntries(EmailsIndex.SortType.BySyncTime);
    	
    	    // Authorize
    	    Credential credential = SettingsDialog.authorizeGoogleAccount(parentWindow, settings, null, false);
        
            SyncFilesToGoogle syncFilesToGoogle = new SyncFilesToGoogle(this, settings, credential, emailsIndex, sessionId);
            EmailSyncTask syncTask = new EmailSyncTask(null, syncFilesToGoogle, this, emailsIndex, settings, CommonUtils.generateId());
            Date lastSync = syncTask.findLatestSyncDate(list, settings.getTrialLabel(), "X-AweSync-Hash");
        
            // May be we want synchronise since another date?
            if (lastSync != null && lastSync.getTime() != settings.defaultDate.getTime()) {
                settings.setFirstSyncDate(lastSync);
            }
        } else {
            try {
    		    Date expDate = settings.getExpirationDate();
    		    // The license is marked inactive when the expiry is missing, already past, or in
    		    // the future with auto-renewal on. Errors here are ignored.
    		    if (expDate == null || (expDate.getTime() > CommonUtils.getCurrentDate().getTime() && settings.isAutoRenewal()) ||
    		                           (expDate.getTime() <= CommonUtils.getCurrentDate().getTime())) {
    			    settings.setLicenseActive(false);
    			}
            }
            catch (Exception e) { }
        }
    }
    catch (MessagingException e) {
    	throw new SyncException("Can't connect to Google messaging server", e);
    }
    catch (Exception ex) {
	    // Any failure other than a messaging error, including one while reading the index, is
	    // reported as an expired trial.
	    throw new LicenseChecker.TrialExpiredException();
    }        
    
    // Check the license and adjust trial counters
    LicenseChecker.checkLicense(settings);

    // If registered, alert the user that their licence is about to expire
    if (settings.isRegistered() && !settings.isTrialMode()) {
        GregorianCalendar warningCalendar = new GregorianCalendar();
        // The warning starts this many days before the expiration date.
        warningCalendar.add(GregorianCalendar.DAY_OF_MONTH, settings.getExpirationWarningDays());
        Date warningLimit = warningCalendar.getTime();
        Date expDate = settings.getExpirationDate();
        if (expDate != null && expDate.getTime() <= warningLimit.getTime()) {
            Date now = new Date();
            boolean ask = true;
            if (lastExpiryNotice == null) { ask = true; }
            else {
                long elapsed = now.getTime() - lastExpiryNotice.getTime();
                // The expiry warning is shown at most once every 12 hours (43,200,000 ms).
                // lastExpiryNotice is static, so this limit is shared by every instance.
                ask = (elapsed > (long)12 * 60 * 60L * 1000L);
            }
            if (ask) {
                lastExpiryNotice = now;
                DateFormat customDateFormat = DateFormat.getDateInstance();
                notifyMessage("Your product key will expire on " + customDateFormat.format(expDate.getTime()));
            }
        }
    }
}
private static Date lastExpiryNotice = null;

/**
 * Synchronise modified and unread docs
 * @throws Exception 
 */
private void syncModifiedDocs(Session session,
        					  Database emailDb,
							  boolean isNotes85OrHigher,
                              DocumentCollection docCollection,
                              SyncFilesToGoogle syncFilesToGoogle,
                              SyncProgress progress) throws Exception {
	// Set status of that stage
    updateStatus(IMainFormListener.SyncStatus.SYNCHRONIZING);
    LOG.debug("Synchronising modified Notes docs.");
    
	// Initialize loop variables
	progress.start = System.nanoTime();
    progress.lastReport = progress.start;
    progress.total = docCollection.getCount();
    progress.remaining = progress.total;
	
    // Go through documents from last to first
    Document tempDoc = docCollection.getLastDocument();
    
    // One pass per document counted at the start, walking from last to first. The loop is bounded
    // by the count rather than by a null document. Each document is recycled only after stepping
    // to the previous one.
    while (progress.remaining > 0) {
        progress.remaining--;

        if (this.cancelled || errorMessage != null) { break; }

        if (null != tempDoc) {
            syncDocument(session, emailDb, syncFilesToGoogle, progress, tempDoc, isNotes85OrHigher, false);
        }

        Document processedDoc = tempDoc;
        tempDoc = LotusHelper.getPreviousDocument(docCollection);
        
        if (LotusHelper.isValid(processedDoc)) {
        	processedDoc.recycle();
        }
    }
}

/**
 * Process single Notes document
 * @param syncFilesToGoogle Sync files to Google thread
 * @param progress The progress counters
 * @param doc Notes document to check
 * @param isForced Do not skip unmodified documents
 * @throws Exception 
 */
private void syncDocument(Session session,
        				  Database emailDb,
        				  SyncFilesToGoogle syncFilesToGoogle,
        				  SyncProgress progress,
                          Document doc,
                          boolean isNotes85OrHigher,
                          boolean isForced)
		  throws Exception {
		        	
	// See if any exception occurred inside sync thread if any...
	Exception exc = syncFilesToGoogle.finishThread(null);
	// finishThread(null) is used as a probe. If it reports an exception, finishThread is called
	// again with the current thread and its result is thrown, which ends the mail stage through
	// the catch in syncMail.
	if (exc != null) {
		// If so - throw it
		throw syncFilesToGoogle.finishThread(Thread.currentThread());
	}
	
    // Update status progress bar
    progress.processed++;
    // Example: 50 processed of 200 gives 25. The loop does not run when the total is 0, so this
    // never divides by zero.
    int percents = (int)Math.round(((double)progress.processed / progress.total * 100));
    notifyProgress(percents);
    
    boolean doReportPerf = false;
    
    // Process mail forms only
    String form = "";
    if (LotusHelper.isValid(doc)) {
        form = LotusHelper.getItemText(doc, "Form");
        
        if (null != form && (form.equalsIgnoreCase("Memo") || form.equalsIgnoreCase("Reply") || form.equalsIgnoreCase("Notice") || form.equalsIgnoreCase("Appointment"))) {
        	doReportPerf = processDocument(doc, session, emailDb, isNotes85OrHigher, isForced, progress);

        	// Logs only on every 100th processed document, and only when processDocument queued a
        	// task. The current speed always divides 100 by the seconds since the last report.
        	if (doReportPerf && ((progress.processed % 100) == 0)) {
        		progress.current = System.nanoTime();
                
        		// Save lastReport the end time
        		double secs = ((double)(progress.current - progress.lastReport)) / 1000000000.0;
        		double secsAll = ((double)(progress.current - progress.start)) / 1000000000.0;
                progress.lastReport = progress.current;

		        // Report performance to log
		        LOG.info(String.format("Count: %,6d docs. Elapsed: %6.2f s. Curr.speed: %5.2f docs/s.  Total elapsed: %5.0f s. Avg.speed: %5.2f docs/s.",
		        		               progress.processed, secs, 100 / secs, secsAll, progress.processed / secsAll));
        	}
        }
    }
}

/**
 * Update in Google side the messages is not present in particular folders anymore
 */
private void syncChangedFolders(Session session,
		                        Database emailDb,
		                        boolean isNotes85OrHigher,
		                        SyncFilesToGoogle syncFilesToGoogle,
                                SyncProgress progress)
throws Exception {
    // Set status of that stage
    updateStatus(IMainFormListener.SyncStatus.SYNC_BY_REFS);
    notifyProgress(0);
    
    // Write to the log
    LOG.debug("Synchronising Notes docs whose folder was changed.");

    // Go through all the items in index and search for ones needing update
    HashMap<String, EmailIndexEntry> emails = new HashMap<String, EmailIndexEntry>(emailsIndex.getEntries());
    boolean isFolderFilterApplied = settings.isFolderFilterApplied();
    boolean isFolderFilter2Applied = settings.isFolderFilter2Applied();
    ArrayList<String> folderFilterLocal = settings.getFolderFilter();
    int idx = 0;
    int count = emails.size();
    // Iterates over a copy of the index entries, so index changes made by tasks do not disturb the
    // loop.
    for (Map.Entry<String, EmailIndexEntry> entry : emails.entrySet()) {
    	idx++;
        notifyProgress((int)(100.0 * idx / count));
        
        // Cancelled?
        if (this.cancelled || errorMessage != null) { break; }
        
        String unid = entry.getValue().getUnid();
        String key = entry.getValue().getKey();
        if (isProcessed(unid, key, false)) { continue; }

        // Check that the item has the actual folders
        ArrayList<String> folders = entry.getValue().getFolders();
    	ArrayList<String> currentFolders = folderResolver.getFolders(unid, null, isFolderFilterApplied, isFolderFilter2Applied, folderFilterLocal);
        
        // Check if folders collection matches the collection of labels
        boolean isFoldersEqual = true;
        // Folders are compared as sets, so order does not matter but the sizes must match.
        if (folders.size() == currentFolders.size()) {
    	    for (String lbl : folders) {
        	    if (!currentFolders.contains(lbl)) {
        	    	isFoldersEqual = false;
        	    	break;
        	    }
            }
    	    for (String lbl : currentFolders) {
        	    if (!folders.contains(lbl)) {
        	    	isFoldersEqual = false;
        	    	break;
        	    }
            }
    	} else {
    		isFoldersEqual = false;
    	}
        
        // Remove labels and move the message to trash if needed
        if (!isFoldersEqual) {
            Document doc  = null;
            try {
            	// With no current folders the document is not fetched, and the message is queued
            	// for deletion under its unid.
            	if (currentFolders.size() > 0) {
                	doc = LotusHelper.getDocumentByUnid(emailDb, unid, false);
            	}
            	
            	// Wait if Google is busy
            	if (waitWhileBusy()) { return; }
            	
            	// Apply folder changes
                if (doc != null) {
                    syncDocument(session, emailDb, syncFilesToGoogle, progress, doc, isNotes85OrHigher, true); 
                }
                // Trash the message
                else {
                	addTask(entry.getValue().getUnid(), "", entry.getValue().getUnid(), entry.getValue().getKey(), null,
                			settings.defaultDate, entry.getValue().getFolders().toArray(new String[entry.getValue().getFolders().size()]), true, !entry.getValue().isUnread(),
                			Action.Delete, 0);
                }
            }
            finally {
                // Mark as processed
                isProcessed(unid, key, true);
        	    
                if (doc != null) { doc.recycle(); }
            }
        }
    }
}

/**
 * Helper function to calculate date according to end of window days configuration and Saturday/Sunday
 * @param windowDays Window days configuration
 */
private static Date subtractWorkingDays(int windowDays) {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(CommonUtils.getCurrentDate());
    int daysLeft = windowDays;
    while (daysLeft > 0) {
    	// Steps back one day at a time and counts only Monday to Friday. For example, 3 from a
    	// Monday lands on the previous Wednesday. The time of day is kept, and 0 or less returns
    	// the current date.
    	calendar.add(GregorianCalendar.DAY_OF_MONTH, -1);
        int day = calendar.get(GregorianCalendar.DAY_OF_WEEK);
        if (day != Calendar.SATURDAY && day != Calendar.SUNDAY) {
            daysLeft--;
        }
    }
    return calendar.getTime();
}

/**
 * Synchronise read marks between Google side and Notes docs
 * @param emailDb The database
 * @throws NotesException 
 * @throws InterruptedException 
 */
private void syncReadMarks(Database emailDb) throws NotesException, InterruptedException {
    // Check if its really needed
    if (!settings.isSyncReadMarks() || !LotusHelper.isAvailable(-1)) { return; }

    // Set status of that stage
    updateStatus(IMainFormListener.SyncStatus.SYNC_READ_MARKS);
    notifyProgress(0);

    // Write to the log
    LOG.debug("Resetting read flag of existing messages on Google side.");
    
    // Get window size and determine its working days
    Date endWindowDate = subtractWorkingDays(settings.getReadMarksWindowDays());

    // Get all items from index and collect the ones to check
    ArrayList<Map.Entry<String, EmailIndexEntry>> list = emailsIndex.getSortedEntries(EmailsIndex.SortType.ByLotusDate);
    ArrayList<Map.Entry<String, EmailIndexEntry>> toCheck = new ArrayList<Map.Entry<String, EmailIndexEntry>>();
    int scanTotal = list.size() - 1;
    int scanned = 0;
    for (int k = list.size() - 1; k >= 0; k--) {
    	scanned++;
    	notifyProgress((int)(15.0 * scanned / scanTotal));
    	
    	EmailIndexEntry entry = list.get(k).getValue();
    	
        // Get scan date
        Date scandate = entry.getDate();

        // Stop scaning if window size is set
        if (settings.getReadMarksWindowDays() > 0) {
        	// Entries are read from the end of the sorted list. Scanning stops at the first one
        	// older than the window, but only when a window is configured.
        	if (scandate.getTime() < endWindowDate.getTime()) {
        		break;
        	}
        }
        
    	String unid = entry.getUnid();
    	String key = entry.getKey();
        if (isProcessed(unid, key, false)) { continue; }

        toCheck.add(new AbstractMap.SimpleEntry<String, EmailIndexEntry>(entry.getUnid(), entry));
    }
    
    // Syncronise read marks between Google and Notes
    HashMap<String, Map.Entry<ArrayList<String>, Boolean>> unreadMarks = new HashMap<String, Map.Entry<ArrayList<String>, Boolean>>();
    // Batch keys are numbered from 1, for example "SyncUnreadFromGoogle_1", so each batch is a
    // separate task and does not replace another in the map.
    int batchIdx = 0;
    for (int k = 0; k < toCheck.size(); k++) {
        EmailIndexEntry indexEntry = toCheck.get(k).getValue();

        notifyProgress((int)(85.0 * k / toCheck.size()));
        
        // Get the document
        Document doc  = null;
        try {
            doc = LotusHelper.getDocumentByUnid(emailDb, indexEntry.getUnid(), false);
        	if (LotusHelper.isValid(doc)) {
	            // Get document's read flag
	            boolean unread = isDocumentRead(doc);
	    
	            // When the Notes flag differs from the index, the key is batched for a check on
	            // the Google side. Otherwise the Notes flag is queued to go to Google.
	            if (unread != indexEntry.isUnread()) {
	            	// Queue it to check on Google side
	            	if (!unreadMarks.containsKey(indexEntry.getKey())) {
	                	unreadMarks.put(indexEntry.getKey(), new AbstractMap.SimpleEntry<ArrayList<String>, Boolean>(indexEntry.getFolders(), unread));
	            	}
	            } else {
		        	// Wait if Google is busy
		        	if (waitWhileBusy()) { return; }
		    
		        	// Queue it
		            addTask(indexEntry.getUnid(), "", indexEntry.getUnid(), indexEntry.getKey(), null, settings.defaultDate,
		            		indexEntry.getFolders().toArray(new String[indexEntry.getFolders().size()]), unread, !indexEntry.isUnread(),
		    			    Action.SyncUnreadToGoogle, 0);
	            }
        	}
        }
        finally {
            // Recycled in finally, so an early return from waitWhileBusy does not leak the
            // document.
            if (doc != null) { doc.recycle(); }
        }
        
        // Check if enough docs for batch and apply them
        if (unreadMarks.size() >= 100) {
        	// Apply marks queued from Google side
        	applyUnreadMarks(emailDb);
                
            // Wait if Google is busy
            if (waitWhileBusy()) { return; }
        	
        	// Queue unread marks from Google side to Lotus
        	queueUnreadFromGoogle("SyncUnreadFromGoogle_" + (++batchIdx), unreadMarks);
        	
        	// Reset batch
        	unreadMarks = new HashMap<String, Map.Entry<ArrayList<String>, Boolean>>();
        }
    }
    
    // Sync whats left
    if (unreadMarks.size() > 0) {
    	queueUnreadFromGoogle("SyncUnreadFromGoogle_" + (++batchIdx), unreadMarks);
    }
}

/**
 * Queue read marks received from Google
 * @param unreadMarks HashMap of read marks (key, isRead)
 */
public final void addUnreadMarks(final HashMap<String, Boolean> unreadMarks) {
	// The first mark queued for a key wins until applyUnreadMarks takes the batch.
	synchronized (this.unreadMarks) {
		for (Map.Entry<String, Boolean> entry : unreadMarks.entrySet()) {
			if (!this.unreadMarks.containsKey(entry.getKey())) {
                this.unreadMarks.put(entry.getKey(), entry.getValue());
			}
		}
	}
}

/**
 * Apply queued read marks from Google to Notes docs
 * @param emailDb The database
 * @throws NotesException 
 */
private void applyUnreadMarks(Database emailDb)
throws NotesException {
	// Make a copy of unread marks to free it as soon as possible
	HashMap<String, Boolean> list;
	// Copies and clears under the lock, so the Google thread can keep adding marks while Notes
	// documents are updated.
	synchronized (unreadMarks) {
		list = new HashMap<String, Boolean>(unreadMarks);
		unreadMarks.clear();
	}
	
	// Iterate through the list
    for (Map.Entry<String, Boolean> entry : list.entrySet()) {
    	// Exit if cancelled
        if (this.cancelled || errorMessage != null) { break; }
        
        // Find the modified entry by key
        EmailIndexEntry indexEntry = emailsIndex.getByKey(entry.getKey());

        if (indexEntry != null) {
        	// Get the document
	        // A true mark means read. The index keeps the opposite as its unread flag.
	        Document doc = LotusHelper.getDocumentByUnid(emailDb, indexEntry.getUnid(), false);
	        
	        // Modify the doc if it is found
	        if (null != doc) {
	        	// Set actual status
	            indexEntry.setUnread(!entry.getValue());
	            
	            // Set actual status to Lotus doc
	            if (entry.getValue()) { doc.markRead(userName); }
	            else { doc.markUnread(userName); }
	            
	            // Notification about unread mark sync from Google
	            notifyEmailUpdatedInNotes();
	            doc.recycle();
	        }
        }
    }
}

/**
 * Go through the messages and delete Notes docs which was deleted in Google
 * @param session The Notes session
 * @param emailDb The mail database
 * @throws InterruptedException 
 */
private void syncDeletedLotusDocs(Session session, Database emailDb) throws InterruptedException {
    // Check if its really needed
    if (!settings.isSyncDeletedDocs()) { return; }

    // Set status of that stage
    updateStatus(IMainFormListener.SyncStatus.SYNC_DELETED_LOTUS_DOCS);
    notifyProgress(0);

    // Get window size and determine its working days
    Date endWindowDate = subtractWorkingDays(settings.getDeletedDocsWindowDays());

    // Keys queued in this session
    ArrayList<String> processed = new ArrayList<String>();
    
	// Collection of mail indexes to check
	ArrayList<Map.Entry<String, EmailIndexEntry>> mails = new ArrayList<Map.Entry<String, EmailIndexEntry>>();

	// Read back dates
    ArrayList<Map.Entry<String, EmailIndexEntry>> list = emailsIndex.getSortedEntries(EmailsIndex.SortType.ByLotusDate);
    int scanTotal = list.size() - 1;
    int scanned = 0;
    
    // Do not process documents created before this date
	GregorianCalendar searchLimitDateCal = new GregorianCalendar();
	searchLimitDateCal.set(2013, Calendar.MARCH, 7);
	for (int k = list.size() - 1; k >= 0; k--) {
    	scanned++;
    	notifyProgress((int)(15.0 * scanned / scanTotal));
        
        // Exit if cancelled or timeout
        if (this.cancelled || errorMessage != null) { return; }
    	
        // Get scan date
        Date scandate = list.get(k).getValue().getDate();

        // Stop scaning if window size is set
        if (settings.getDeletedDocsWindowDays() > 0 && scandate.getTime() < endWindowDate.getTime()) { break; }

        // Remove processed indexes
        if (this.unidToKey.containsKey(list.get(k).getKey())) { continue; }

        // Do not process unids which was modified in this sync session
        if (processed.contains(list.get(k).getValue().getKey())) { continue; }
        
        // Do not process documents created before the specified date
        Date created = list.get(k).getValue().getCreated();
        // Documents created on or before the fixed cutoff are never checked for deletion.
        if (created.getTime() <= searchLimitDateCal.getTime().getTime()) { continue; }
 
        mails.add((new AbstractMap.SimpleEntry<String, EmailIndexEntry>(list.get(k).getKey(), list.get(k).getValue())));
	}

	StringBuilder sb = new StringBuilder();
	for (int k = 0; k < mails.size(); k++) {
    	if (sb.length() > 0) { sb.append(","); }
        String key = mails.get(k).getKey();
        // Only the last 4 characters of each key are logged, so every key must be at least 4
        // characters long.
        sb.append(key.substring(key.length() - 4));
	}
	LOG.debug("Check unids to delete [" + mails.size() + "]: " + sb.toString());
        
	// Deletion batches are numbered from 0 and the last batch reuses the current index. For
	// example, 250 keys give "FindDeletedDocs_0", "_1" and "_2".
	int batchIdx = 0;
    HashMap<String, Map.Entry<ArrayList<String>, Boolean>> deletedUnids = new HashMap<String, Map.Entry<ArrayList<String>, Boolean>>();
	for (int k = 0; k < mails.size(); k++) {
		EmailIndexEntry entry = mails.get(k).getValue();
        notifyProgress((int)(85.0 * k / mails.size()));
        
		// Exit if cancelled or timeout
		if (this.cancelled || errorMessage != null) { return; }

        processed.add(entry.getKey());
        // The true value is a fixed placeholder for every entry in the batch.
        deletedUnids.put(entry.getKey(), new AbstractMap.SimpleEntry<ArrayList<String>, Boolean>(entry.getFolders(), true));
        
        // Check if enough messages for batch and apply them
        if (deletedUnids.size() >= 100) {
        	// If there are deleted mail to delete them first
        	deleteQueuedDocs(session, emailDb);
        	
            // Wait if Google is busy
            if (waitWhileBusy()) { return; }
        	
        	// Queue find deleted array from Google side to Lotus
        	queueFindDeletedGoogle("FindDeletedDocs_" + (batchIdx++), deletedUnids);
        	
        	// Reset batch
        	deletedUnids = new HashMap<String, Map.Entry<ArrayList<String>, Boolean>>();
        }
    }
    
    // Sync whats left
    if (deletedUnids.size() > 0) {
    	queueFindDeletedGoogle("FindDeletedDocs_" + batchIdx, deletedUnids);
    }
}

/**
 * Queue keys of emails deleted in Google
 * @param unids List of keys to delete in Notes
 */
public final void addDeletedUnids(final ArrayList<String> unids) {
	synchronized (this.deletedUnids) {
		this.deletedUnids.addAll(unids);
	}
}

/**
 * Delete Notes docs of emails deleted in Google
 * @param session The mail session
 * @param emailDb The database
 */
private void deleteQueuedDocs(Session session, Database emailDb) {
	// Make a copy of deleted unids list to free it as soon as possible
	ArrayList<String> list;
	synchronized (deletedUnids) {
		list = new ArrayList<String>(deletedUnids);
		deletedUnids.clear();
	}
	
	// Iterate through the list
    for (String unid : list) {
    	// Exit if cancelled
        if (this.cancelled || errorMessage != null) { break; }
        
        // Find the modified entry by key
        EmailIndexEntry indexEntry = emailsIndex.getByKey(unid);

        if (indexEntry != null) {
    		Document doc  = null;
        	try {
	    		// Remove the doc from Lotus Notes mail
		        doc = LotusHelper.getDocumentByUnid(emailDb, indexEntry.getUnid(), false);
		        
	    		if (doc != null) {
	    			Vector<?> v = doc.getItemValue("PostedDate");
	    			String postedDate = "";
    				if (v != null && v.size() > 0 && v.get(0) instanceof DateTime) {
    					postedDate = v.get(0).toString();
    				}
	    			LotusHelper.prepareForDelete(session, doc);
	    			
	    			LOG.debug("Deleting (" + doc.getUniversalID() + "): " + LotusHelper.getItemText(doc, "Subject") + (postedDate.length() <= 0 ? "" : " (" + postedDate + ")"));
	    			
	    			// Remove the doc directly
	    			if (emailDb.getOption(Database.DBOPT_SOFTDELETE)) {
	    				doc.remove(true);
	    			}
	    			// Move to Trash
	    			else {
	    				Vector<?> folders = doc.getFolderReferences();
	    				if (folders != null) {
	    					for (Object folder : folders) {
	    						doc.removeFromFolder((String)folder);
	    					}
	    				}
	    				doc.putInFolder("($Trash)", false);
	    				Vector<String> flags = new Vector<String>(Arrays.asList(new String[] { "A", "D", "T", "S" }));
	    				doc.replaceItemValue("ExcludeFromView", flags);
	    				doc.save(true, false);
	    			}
	    			
            	    // Notification about Notes doc deleted
	    			deletedCount++;
	    			notifyEmailRemovedFromNotes();
	    		}
	    		
	    		// Remove deleted doc from index
	    		emailsIndex.remove(indexEntry.getUnid());
        	}
        	catch (NotesException e) {
        		LOG.warn("Can't delete Notes doc (" + indexEntry.getUnid() + "): " + CommonUtils.getErrorDetails(e));
        	}
        	finally {
        		if (doc != null) {
        			try { doc.recycle(); }
        			catch (NotesException e) { }
        		}
        	}
        }
    }
}

/**
 * Check if there are any items to process and wait for them
 * @param session The Notes session
 * @param emailDb The Notes database
 * @throws InterruptedException 
 * @throws NotesException 
 */
private void waitForRemaining(Session session, Database emailDb) throws InterruptedException, NotesException {
    // Set status of that stage
    updateStatus(IMainFormListener.SyncStatus.SYNC_WAIT_REMAININGS);
    notifyProgress(0);
    
    // Wait for Google to finish and process Lotus read marks queue, set read marks, until it is clean
	int initialSize = -1;
	int cnt = 0;
    while (true) {
        if (this.cancelled || errorMessage != null) { return; }
        
        // Try to process Google read marks
        applyUnreadMarks(emailDb);
        
        // Try to process deleted array
        deleteQueuedDocs(session, emailDb);
        
    	// Wait until all the tasks are clean
    	int taskCnt = 0;
        synchronized (tasks) {
        	taskCnt = tasks.size();
        }
        // The first count seen is the baseline. For example, 20 at the start with 5 left shows
        // 75%. The division happens only while tasks remain, so the baseline is never 0 there.
        if (initialSize < 0) { initialSize = taskCnt; }
    	if (taskCnt > 0) {
    		notifyProgress((int)(100.0 * (initialSize - taskCnt) / initialSize));
    		Thread.sleep(300);
    	} else {
            // Try to process Google read marks
            applyUnreadMarks(emailDb);
            
            // Try to process deleted array
            deleteQueuedDocs(session, emailDb);
    		// Read marks and deletions are drained once more after the queue empties, to catch
    		// anything the last tasks added.
    		break;
    	}
    }

    // Set status of that stage
    notifyProgress(100);
}

/**
 * Wait if Google is busy
 * @return Cancelled flag
 * @throws InterruptedException 
 */
private boolean waitWhileBusy() throws InterruptedException {
	// Polls every 300 ms until there is room in the queue and Google is not marked busy. Returns
	// true only when cancelled or an error message is set, and callers then stop at once. The
	// cancel check runs only after a sleep, so when room is available immediately this returns
	// false even if cancelled.
	while (true) {
	    if (hasRoomForTasks() && checkBusy()) { break; }
	    Thread.sleep(300);
        if (this.cancelled || errorMessage != null) { return true; }
	}
    return false;
}

/**
 * Check if its allowed to use the Gmail servers
 */
public final boolean checkBusy() {
	// Fast check
	if (busyUntil == null) { return true; }
	
	// Reset triggers when time is out
	synchronized (busyUntil) {
	    // A null busyUntil means not busy. Once the deadline has passed, busy mode is cleared, the
	    // status saved by setBusy is shown again and the Google thread's session limit is reset.
	    if (new Date().getTime() < busyUntil.getTime()) {
	    	return false;
	    }

		// Disable busy mode
	    busyUntil = null;
	}
	
	// Reset status back
    updateStatus(busyStatus);
    
    // Reset thread state
    if (googleSyncThread != null) {
    	googleSyncThread.resetMaxSessions();
    }

	return true;
}

/**
 * Set busy mode to Gmail servers for three minutes
 * @param raise Busy factor (not used)
 */
public final void setBusy(final int raise) {
	// Fast check
	if (busyUntil != null) { return; }
	
	// Delay Google side for three minutes
    Calendar calendar = new GregorianCalendar();
    // 180000 ms is three minutes. The raise argument is ignored, and a call made while already
    // busy returns early, so the deadline is never extended.
    calendar.add(Calendar.MILLISECOND, 180000);
	busyUntil = calendar.getTime();
	
    // Set the fact of busy to user
    busyStatus = updateStatus(IMainFormListener.SyncStatus.GOOGLE_IS_BUSY_SUSPEND);
}

/**
 * Process document and generate tasks for SyncFilesToGoogle class 
 * @param doc Notes document to process
 * @param isForced Do not skip unmodified documents
 * @param progress The progress counters (optional)
 * @return True if a task was queued
 * @throws InterruptedException 
 * @throws NotesException 
 */
private boolean processDocument(Document doc, Session session, Database emailDb, boolean isNotes85OrHigher, boolean isForced, SyncProgress progress) throws InterruptedException, NotesException {
    // Check if it is sent in the limited date range
	if (!isRecent(doc)) { return false; }
	
	// A document whose Encrypt item is "1" is synced only if the settings allow encrypted mail. A
	// read failure lets the document through.
	if (!isEncryptionAllowed(doc)) { return false; }
    
    // Check that the Lotus document has not been processed yet
    if (checkProcessed(doc, false)) { return false; }
    
	// Think out the folder of a Notes doc
	ArrayList<String> folders = new ArrayList<String>(folderResolver.getFolders(doc.getUniversalID(), settings, false, true, null));
	Date[] deliveredDates = LotusHelper.getDateValues(doc, "DeliveredDate");
	// A document counts as sent when it has a PostedDate but no DeliveredDate and its
	// ExcludeFromView values do not include "S". "Sent" is added only if it is not already
	// present.
	if (!folders.contains("Sent") && deliveredDates == null && LotusHelper.getDateValues(doc, "PostedDate") != null
			&& !LotusHelper.getTextValues(doc, "ExcludeFromView").contains("S")) {
		folders.add("Sent");
	}
	String[] foldersStr = folders.toArray(new String[0]);
	
    // Queue email to sync
    if (foldersStr != null && foldersStr.length > 0) {
    	// Wait while Google is busy and check if thread was cancelled
        if (waitWhileBusy()) { return false; }
        
        // Report the doc
        if (progress != null) {
        	progress.candidates++;
        	LOG.debug("   Notes doc: " + getNotesDocInfo(doc) + " (" + progress.processed + " / " + progress.candidates + ") [" + (new DecimalFormat("###,###.###")).format(doc.getSize()) + "] " + 
            		           LotusHelper.getItemText(doc, "Subject"));
        }
        
	    // Create email contents in temporary file
	    String filePath = "";
	    String filePathNoAttachments = "";
	    boolean isValidForGmail = false;
        ArrayList<String> filesToDelete = new ArrayList<String>();
	    try {
			// Check if the document is presents in index already
        	EmailIndexEntry indexEntry = emailsIndex.getByUnid(doc.getUniversalID());
        	// Unless forced, a document whose last-modified time equals the indexed date to the
        	// millisecond is skipped as unchanged.
        	if (!isForced) {
	        	if (indexEntry != null && indexEntry.getDate() != null) {
	        		Date indexModDate = indexEntry.getDate();
	        		Date docModDate = doc.getLastModified().toJavaDate();
	        		if (indexModDate.getTime() == docModDate.getTime()) {
	        			return false;
	        		}
	        	}
        	}

        	// Init paths
		    String pathPrefix = ConfigHelper.getDirectory("Awesync.Mail") + sessionId.substring(sessionId.length() - 5) + "_" + doc.getUniversalID();
		    filePath = pathPrefix + ".eml";
		    filePathNoAttachments = pathPrefix + "_WoAtt.eml";
		    
		    // Generate the email contents to file
		    FileOutputStream fos = null;
		    FileOutputStream fos2 = null;
		    String from = null;
		    String to = null;
		    long pos = 0;
		    try {
			    fos = new FileOutputStream(filePath, false);
			    fos2 = new FileOutputStream(filePathNoAttachments, false);
				LotusDocReaderToInputStream lotusDocReader = new LotusDocReaderToInputStream(settings, session, emailDb, isNotes85OrHigher);
				lotusDocReader.write(doc, fos, fos2);
				
				// Get extra info
				from = lotusDocReader.getSender(doc);
				to = lotusDocReader.getRecipients(doc);

				// Get position in output stream
				pos = fos.getChannel().position();
		    }
		    finally {
		    	if (null != fos) { fos.close(); }
		    	if (null != fos2) { fos2.close(); }
		    }
	        
	        // Check if the document was read
	        boolean unread = isDocumentRead(doc);

	        // Queue the email for Google
	        isValidForGmail = true;
	        // The first parameter of addTask is the task key, so the key here is the full EML
	        // path. removeTask later deletes the file whose path equals the key, which removes
	        // this EML once the task is done.
	        addTask(filePath, filePathNoAttachments, doc.getUniversalID(), from, to, doc.getLastModified().toJavaDate(), foldersStr, unread, (indexEntry != null && !indexEntry.isUnread()),
    				Action.Sync, pos);
	        
			// Check mail size
	        if (isLargeFile(filePath)) { filesToDelete.add(filePath); }
			if (isLargeFile(filePathNoAttachments)) { filesToDelete.add(filePathNoAttachments); }
	    }
	    catch (Exception ex) {
	    	// Write exception to the log
	    	LOG.error(CommonUtils.getErrorDetails(ex), ex);
	    	// A document that fails to convert is counted, and its partial files are removed
	    	// below. A non-zero count later turns a COMPLETED mail result into
	    	// COMPLETED_WITH_ERROR.
	    	mailErrorCount++;
	        
	        // Remove messages without content even if there was error
	    	filesToDelete.add(filePath);
	    	filesToDelete.add(filePathNoAttachments);
	    }
	    
        // Remove temporary files
        for (String file : filesToDelete) {
	        if (file != null && file.length() > 0) {
		        File fl = new File(file);
	            if (fl.exists()) { fl.delete(); }
	        }
        }

	    // Mark document as processed
	    checkProcessed(doc, true);  
		
	    // True only when a task was queued for this document.
	    return isValidForGmail;
	}
	
    return false;
}

/**
 * Check if file is so large
 * @param path Path to check
 * @return True if file is large
 */
private static boolean isLargeFile(final String path) {
    if (!CommonUtils.isEmpty(path)) {
    	File fl = new File(path);
        // Files over 22,000,000 bytes count as large.
        if (fl.exists() && fl.length() > 22000000L) {
	        return true;
        }
    }
    
    return false;
}

/**
 * Return brief doc info statement
 * @param doc The Notes doc
 */
private static String getNotesDocInfo(Document doc) {
    StringBuilder str = new StringBuilder();
    
    try {
        str.append(doc.getUniversalID());
        Date date = LotusHelper.getDocumentDate(doc);
        String formatted = ""; 
        // Either date may be missing; the ID is always included.
        if (date != null) {
        	formatted = CommonUtils.formatDate(date);
        	str.append(" Date: " + formatted + " ");
        }
        DateTime lastModified = doc.getLastModified();
        if (lastModified != null) {
        	date = lastModified.toJavaDate();
        	String formatted2 = CommonUtils.formatDate(date);
        	// The modification date is appended only when it formats differently from the document
        	// date.
        	if (!formatted.equalsIgnoreCase(formatted2)) {
        		str.append("/ " + formatted2);
        	}
        }
    }
    catch (Throwable t) {
        LOG.warn("Error in getNotesDocInfo: " + CommonUtils.getErrorDetails(t));
    }
    
    return str.toString();
}

/**
 * Delete the temporary files older than one day
 * @param directory The directory with temporary files
 */
private static void clearOldTempFiles(final String directory) {
    try {
        File folder = new File(directory);
        // listFiles returns null for a missing directory. The exception that follows is caught and
        // only logged.
        File[] listOfFiles = folder.listFiles();
        GregorianCalendar endDate = new GregorianCalendar();
        // Files last modified more than 24 hours before now are deleted.
        endDate.add(GregorianCalendar.DAY_OF_MONTH, -1);

        for (int k = 0; k < listOfFiles.length; k++) {
            if (listOfFiles[k].isFile()) {
                Date lastModified = new Date(listOfFiles[k].lastModified());
                if (lastModified.getTime() < endDate.getTime().getTime()) {
                    listOfFiles[k].delete();
                }
            }
        }
    }
    catch(Exception e) {
    	LOG.warn("Error in clearOldTempFiles: " + CommonUtils.getErrorDetails(e));
    }
}

/** Check whether the unid or key was processed in this session and optionally mark it */
private boolean isProcessed(String unid, String key, boolean doMark) {
    // Fast check
    if (unid != null && unid.length() > 0 && unidToKey.containsKey(unid)) { return true; }

    // Check if we have an item with that hash
    if (key != null && key.length() > 0 && unidToKey.containsValue(key)) { return true; }
    
    // Add key to the list
    if (doMark) {
    	// Stores unid against key, so later checks succeed on either one. The key check uses
    	// containsValue, which scans every entry.
    	unidToKey.put(unid, key);
    }

    return false;
}

/**
 * Keys are lower-cased, so matching on the key ignores case. When the document cannot be read, it
 * is treated as already processed and skipped.
 */
private boolean checkProcessed(Document doc, boolean doMark) {
	String unid = "";
	try {
        // Get unid
        unid = doc.getUniversalID();

        // Get hash
        String key = LotusDocReaderToInputStream.getEmailKey(doc);
        key = key.toLowerCase();
        
        // Return
        return isProcessed(unid, key, doMark);
    }
    // Treat the document as processed if it can't be read
    catch (NotesException e) {
        LOG.warn("Can't find is this document processed: " + CommonUtils.getErrorDetails(e) + ". Unid: " + unid);
    }
    
    return true;
}

/**
 * Get read status from Notes document
 * @param doc The document to analyze
 * @return Read status
 */
private boolean isDocumentRead(Document doc) {
	// The configured default is returned when the read flag cannot be fetched for userName.
	boolean result = settings.isReadByDefault();

    try {
    	result = doc.getRead(userName);
    }
    catch (Throwable e) { }
    
    return result;
}

/**
 * Check if document date is within the configured number of days
 * @param doc The document to analyze
 */
private boolean isRecent(Document doc) {
    try {
        Date lastModified = LotusHelper.getDocumentDate(doc);
        Date dateFrom = CommonUtils.getCurrentDate();
        // The cast to long comes before the multiply. For example, 30 days is 2,592,000,000 ms,
        // which would overflow an int. If the date cannot be read, the document is treated as
        // recent.
        if (lastModified == null || lastModified.getTime() >= dateFrom.getTime() - (long)settings.getDaysBack() * 24 * 60 * 60 * 1000) { return true; }
        else { return false; }
    }
    catch (NotesException e) {
    	LOG.warn(CommonUtils.getErrorDetails(e), e);
    	return true;
    }
}

/**
 * Check if document has encryption
 * @param doc The document to analyze
 * @return True if allowed
 */
private boolean isEncryptionAllowed(Document doc) {
    try {
        String str = LotusHelper.getItemText(doc, "Encrypt");
        if (str != null && str.trim().equalsIgnoreCase("1")) { return settings.isEncryptedSyncAllowed(); }
        else { return true; }
    }
    catch (NotesException e) {
    	LOG.warn(CommonUtils.getErrorDetails(e), e);
    	return true;
    }
}

/**
 * Class to hold synchronization time progress
 */
final class SyncProgress {
	public int total = 0;
	public int remaining = 0;
	public int processed = 0;
	public int candidates = 0;
	public long lastReport;
	public long current;
	public long start;
}

/**
 * Check if we are ok to add task now
 */
private boolean hasRoomForTasks() {
    // Caps the queue at 15 tasks. Producers call waitWhileBusy, which checks this, before queuing
    // each email task.
    synchronized (tasks) {
        return (tasks.size() < 15);
	}
}

/**
 * Get next task
 */
public final SyncTask nextTask() {
	// Hands out the first queued task whose key is not already active and marks it active. Returns
	// null when the queue is empty or every task is in flight. HashMap iteration means tasks come
	// out in no particular order.
	synchronized (tasks) {
		// Fetch a not yet processed document
		for (Map.Entry<String, SyncTask> entry : tasks.entrySet()) {
			if (!activeTaskKeys.contains(entry.getKey())) {
				activeTaskKeys.add(entry.getKey());
				return entry.getValue();
			}
		}
			
		return null;
	}
}

/**
 * Add new task to the tasks
 */
private void addTask(String key, String filePath, String filePathNoAttachments, String from, String to, Date origDate, String[] folders,
	                 boolean unread, boolean newLabelAdded, Action action, long pos) {
	// Add new task
	synchronized (tasks) {
		tasks.put(key, new SyncTask(key, filePath, filePathNoAttachments, from, to, origDate, folders, unread, newLabelAdded, action, pos));
	}
}

/**
 * Queue unread marks from Google
 * @param key Key of task
 * @param unreadMarks HashMap (key, Map.Entry(labels, isRead))
 */
private void queueUnreadFromGoogle(String key, HashMap<String, Map.Entry<ArrayList<String>, Boolean>> unreadMarks) {
	// Add new task
	synchronized (tasks) {
		tasks.put(key, new SyncTask(key, unreadMarks, Action.SyncUnreadFromGoogle));
	}
}

/**
 * Queue array for deleting from Lotus Notes
 * @param key Key of task
 * @param keysToCheck HashMap (key, labels) of docs to find if they was deleted
 */
private void queueFindDeletedGoogle(String key, HashMap<String, Map.Entry<ArrayList<String>, Boolean>> keysToCheck) {
	// Add new task
	synchronized (tasks) {
		tasks.put(key, new SyncTask(key, keysToCheck, Action.FindDeletedGoogleEmails));
	}
}

/**
 * Remove key from tasks and delete its file
 */
public final void removeTask(String key) {
	// Besides dropping the task, this deletes any file whose path equals the key. For Sync and
	// RestoreEmailToGoogle tasks that is the EML file. For keys that are unids or batch names,
	// there is normally no such file.
	synchronized (tasks) {
		if (tasks.containsKey(key)) {
			tasks.remove(key);
		}
		if (activeTaskKeys.contains(key)) {
			activeTaskKeys.remove(key);
		}
	}
	// Remove temporary file
	File fl = new File(key);
	if (fl.exists()) {
		fl.delete();
	}
}

/**
 * Release key from active tasks
 */
public final void releaseTask(String key) {
	// The task stays queued and becomes available to nextTask again.
	synchronized (tasks) {
		if (activeTaskKeys.contains(key)) {
			activeTaskKeys.remove(key);
		}
	}
}

/**
 * Returns true if sync process is finished
 */
public final synchronized boolean isFinished() {
	return finished;
}
	
/**
 * Notify listeners on sync progress
 * @param perc The progress, %
 */
public final void notifyProgress(int perc) {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onProgress(perc); }
}

/**
 * Notify listeners about status
 * @param status The status to display for user
 */
public final IMainFormListener.SyncStatus updateStatus(IMainFormListener.SyncStatus status) {
	// Returns the status reported by the last listener, or PREPARING when there are none. setBusy
	// keeps this value so checkBusy can show it again.
	IMainFormListener.SyncStatus result = IMainFormListener.SyncStatus.PREPARING;

	// Raise events
	for (IMainFormListener listener : listeners) { result = listener.onStatusUpdate(status); }
	
	return result;
}

/**
 * Set the resulting status
 * @param status The status to set
 */
private void setStatus(IMainFormListener.SyncStatus status) {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onFinalStatus(status); }
}

/**
 * Notify listeners about sync process finish
 */
private void notifyListenersFinally() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onFinally(); }
}

/**
 * Notify listeners about sync process start
 */
private void notifyListenersStart() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onSyncStarted(); }
}

/**
 * Notify listeners about sync process end
 */
private void notifyListenersEnd() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onMailSyncEnded(); }
}

/**
 * Register the most critical error and trigger the cancelled event
 * @param message The error message to be displayed for the user
 */
public final void setErrorMessage(final String message) {
    // Store the message within object
	this.errorMessage = message;
	
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onError(message); }
}

/**
 * Notify listeners about some message
 * @param message The message to go
 */
private void notifyMessage(final String message) {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onMessage(message); }
}

/**
 * Notification about an email added to Google
 */
public final void notifyEmailAddedToGoogle() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onEmailAddedToGoogle(); }
	
	// Increment counter
	syncCounters.incrementAddedToGoogle();
}

/**
 * Notification about an email updated in Google
 */
public final void notifyEmailUpdatedInGoogle() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onEmailUpdatedInGoogle(); }
	
	// Increment counter
	syncCounters.incrementUpdatedInGoogle();
}

/**
 * Notification about an email removed from Google
 */
public final void notifyEmailRemovedFromGoogle() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onEmailRemovedFromGoogle(); }
	
	// Increment counter
	syncCounters.incrementRemovedFromGoogle();
}

/**
 * Notification about a Notes doc updated
 */
private void notifyEmailUpdatedInNotes() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onEmailUpdatedInNotes(); }
	
	// Increment counter
	syncCounters.incrementUpdatedInNotes();
}

/**
 * Notification about a Notes doc removed
 */
private void notifyEmailRemovedFromNotes() {
	// Raise events
	for (IMainFormListener listener : listeners) { listener.onEmailRemovedFromNotes(); }
	
	// Increment counter
	syncCounters.incrementRemovedFromNotes();
}

/** Cancel the synchronization */
public final void cancel() {
	// Set flag to cancel
	cancelled = true;
	
	// Print threads into log
	CommonUtils.printThreads("PRINTING THREADS ON CANCEL.");
}

/** List of active threads */
private volatile ArrayList<Thread> threads = new ArrayList<Thread>();

/**
 * Get the list of threads
 * @return The list of threads
 */
public final ArrayList<Thread> getThreads() {
	// Returns the live list, not a copy.
	return threads;
}

/** Returns true if sync process is cancelled */
public final boolean isCancelled() {
	return cancelled;
}

/**
 * Delete all temporary files of current synchronizer
 */
private void deleteTempFiles() {
	synchronized (tasks) {
		for (Map.Entry<String, SyncTask> entry : tasks.entrySet()) {
			// Deletes the files named by the key and filePath of every task still queued.
			String[] filesToDelete = new String[] { entry.getValue().getKey(), entry.getValue().getFilePath() };
	        for (String file : filesToDelete) {
		        if (file != null && file.length() > 0) {
			        File fl = new File(file);
		            if (fl.exists()) {
		            	fl.delete();
		            }
		        }
	        }
		}
	}
}

/**
 * Returns bye task to stop processing on a thread
 */
public final SyncTask createByeTask() {
	// A sentinel task with null entries. Its key must not collide with a real task key.
	return new SyncTask("ByeCommand", null, Action.Bye);
}

/**
 * A task queued for the Google sync thread
 */
public final class SyncTask {
	private String key;
	private String filePath = "";
	private String filePathNoAttachments = "";
	private String sender = null;
	private String recipients = null;
	private Date date = new Date();
	private String[] folders = new String[0];
	private boolean markRead = true;
	private Action action = Action.Sync;
	private long position = 0;
	private HashMap<String, Map.Entry<ArrayList<String>, Boolean>> entries = new HashMap<String, Map.Entry<ArrayList<String>, Boolean>>();
	private boolean done = false;
    public int attempts = 0;
    public int failures = 0;

	/**
	 * @param newLabelAdded Not stored
	 * @param pos Position in the EML output stream
	 */
	public SyncTask(final String key, final String filePath, final String filePathNoAttachments, final String sender, final String recipients, final Date date, final String[] folders,
			        final boolean markRead, final boolean newLabelAdded, final Action action, final long pos) {
		this.key = key;
		this.filePath = filePath;
		this.filePathNoAttachments = filePathNoAttachments;
		this.sender = sender;
		this.recipients = recipients;
		this.date = date;
		this.folders = folders;
		this.markRead = markRead;
		this.action = action;
		this.position = pos;
	}
	
	/**
	 * Used for batch tasks. The file, sender and folder fields keep their defaults.
	 */
	public SyncTask(final String key, final HashMap<String, Map.Entry<ArrayList<String>, Boolean>> unreadMarks, final Action action) {
		this.key = key;
		this.entries = unreadMarks;
		this.action = action;
	}
	
	/**
	 * @return the key
	 */
	public final String getKey() {
		return key;
	}
	/**
	 * @return the filePath
	 */
	public final String getFilePath() {
		return filePath;
	}
	/**
	 * @return the filePathNoAttachments
	 */
	public final String getFilePathNoAttachments() {
		return filePathNoAttachments;
	}
	/**
	 * @return the sender
	 */
	public final String getSender() {
		return sender;
	}
	/**
	 * @return the recipients
	 */
	public final String getRecipients() {
		return recipients;
	}
	/**
	 * @return the date
	 */
	public final Date getDate() {
		return date;
	}
	/**
	 * @return the folders
	 */
	public final String[] getFolders() {
		return folders;
	}
	/**
	 * @return the markRead
	 */
	public final boolean isMarkRead() {
		return markRead;
	}
	/**
	 * @return the action
	 */
	public final Action getAction() {
		return action;
	}
	/**
	 * @return Position in the EML output stream
	 */
	public final long getPosition() {
		return position;
	}
	/**
	 * @return the entries
	 */
	public final HashMap<String, Map.Entry<ArrayList<String>, Boolean>> getEntries() {
		return entries;
	}
	/**
	 * @return the done
	 */
	public final boolean isDone() {
		return done;
	}
	/**
	 * Marks the task as done; the argument is ignored
	 */
	public final void markDone(final boolean done) {
		this.done = true;
	}
}

/**
 * Actions to be done when processing tasks
 */
public enum Action {
	Sync,
	SyncUnreadToGoogle,
	Delete,
	SyncUnreadFromGoogle,
	FindDeletedGoogleEmails,
	Bye,
	RestoreEmailToGoogle
};

/** Check if we can synchronize */
public final void checkCancelled() throws CancelledException {
	if (cancelled) {
		throw new CancelledException();
	}
}

}
