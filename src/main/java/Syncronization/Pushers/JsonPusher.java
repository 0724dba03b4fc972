package Syncronization.Pushers;

import Syncronization.Pushers.Json.JsonRequest;
import Syncronization.Pushers.Json.JsonResponse;
import Syncronization.Settings;
import Syncronization.SyncFilesToGoogle;
import Syncronization.Synchronizer;
import Syncronization.EmailSyncTask;
import Syncronization.FolderNames;

import Utils.SyncException;
import Utils.HashUtils;
import Utils.ProxyConfigurator;
import Utils.CommonUtils;

import Xml.Index.EmailsIndex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Syncronization logic for JSON requests
 */
public final class JsonPusher extends BasePusher {
	private static Logger log = Logger.getLogger("mainlogger");
	private Component parent;

	public JsonPusher(Component parent, Synchronizer.SyncTask task, SyncFilesToGoogle google, Synchronizer synchronizer,
			EmailsIndex index, Settings settings, String httpId) {
		super(task, google, synchronizer, index, settings, httpId);
		this.parent = parent;

		// Proxy settings are applied for the service URL before any request is sent.
		ProxyConfigurator.configure(settings, settings.getProtocol() + "://" + settings.getServiceAddress());

		enabled = true;
	}

	// JSON requests
	// ///////////////////////////////////////////////

	/**
	 * Marks the email as read/unread on the remote server
	 * 
	 * @throws Exception
	 */
	@Override
	public final void markSeen() throws Exception {
		// The index is updated even when the server did not process the change; the counter only
		// when it did. An exception from sendRequest skips both.
		JsonRequest req = new JsonRequest(settings, google.getAccessToken(), JsonRequest.JsonAction.Seen,
				task.getFolders());
		req.messageID = new String[] { task.getMessageId() };
		req.seen = new boolean[] { task.isSeen() };

		JsonResponse res = sendRequest(req, null, null);

		// Update seen
		index.setUnread(task.getUnid(), !task.isSeen());

		if (res.ResponseData != null && res.ResponseData.is_processed) {
			EmailSyncTask.incrementUpdated();
		}
	}

	/**
	 * Synchronize SeenBack events between Lotus Notes and Google Server
	 * 
	 * @throws Exception
	 */
	@Override
	public final void syncSeenBack() throws Exception {
		JsonRequest.JsonAction action = JsonRequest.JsonAction.SeenBack;

		// Prepare data
		String[] msgids = new String[task.getMessages().size()];
		boolean[] seen = new boolean[msgids.length];

		// msgids[i] and seen[i] describe the same message, in the map's iteration order.
		int i = 0;
		for (Map.Entry<String, Map.Entry<String, Boolean>> row : task.getMessages().entrySet()) {
			msgids[i] = row.getKey();
			seen[i] = row.getValue().getValue();
			i++;
		}

		// Query
		JsonRequest req = new JsonRequest(settings, google.getAccessToken(), action, null);
		req.seen = seen;
		req.messageID = msgids;

		JsonResponse res = sendRequest(req, null, null);

		// Apply statuses returned by the server
		if (res.ResponseData != null && res.ResponseData.seen_back != null && res.ResponseData.seen_back.size() > 0) {
			EmailSyncTask.applySeenBack(res.ResponseData.seen_back);
		}
	}

	/**
	 * Synchronize DeleteBack events between Lotus Notes and Google Server
	 * 
	 * @throws Exception
	 */
	@Override
	public final void syncDeleteBack() throws Exception {
		JsonRequest.JsonAction action = JsonRequest.JsonAction.DeleteBack;

		// Query
		JsonRequest req = new JsonRequest(settings, google.getAccessToken(), action, null);
		req.messageID = task.getMessages().keySet().toArray(new String[task.getMessages().size()]);

		JsonResponse res = sendRequest(req, null, null);

		// Apply statuses returned by the server
		if (res.ResponseData != null && res.ResponseData.delete_back != null && res.ResponseData.delete_back.length > 0) {
			EmailSyncTask.applyDeleteBack(new ArrayList<String>(Arrays.asList(res.ResponseData.delete_back)));
		}
	}

	/**
	 * Deletes the email on the remote server
	 * 
	 * @throws Exception
	 */
	@Override
	public final void deleteMessage() throws Exception {
		JsonRequest req = new JsonRequest(settings, google.getAccessToken(), JsonRequest.JsonAction.Delete,
				task.getFolders());
		req.messageID = new String[] { task.getMessageId() };

		JsonResponse res = sendRequest(req, null, null);

		// The entry leaves the index whatever the server answered; only processed deletes are
		// counted.
		index.remove(task.getUnid());
		if (res.ResponseData != null && res.ResponseData.is_processed) {
			EmailSyncTask.incrementDeleted();
		}
	}

	/**
	 * Append or replace the email on the remote server
	 * 
	 * @param localPath
	 *            Path to the local file to upload
	 * @throws RetryException
	 *             When the request has to be repeated
	 */
	@Override
	public final Exception addOrUpdateMessage(String localPath) throws EmailSyncTask.RetryException {
		try {
			JsonRequest req = new JsonRequest(settings, google.getAccessToken(),
					JsonRequest.JsonAction.Append, task.getFolders());
			req.messageID = new String[] { task.getMessageId() };
			req.seen = new boolean[] { task.isSeen() };
			req.PostedDate = task.getPostedDate();
			ArrayList<String> changedFolders;
			// idx_folders is sent only when the index already holds this unid with a non-empty
			// folder list, converted to IMAP names.
			if (null != index && index.contains(task.getUnid()) && (changedFolders = index.get(task.getUnid()).getFolders()) != null
					&& changedFolders.size() > 0) {
				req.idx_folders = JsonRequest.convertFolderNameFromLotusToImap(
						changedFolders.toArray(new String[changedFolders.size()]), settings);
			}
			sendRequest(req, localPath, task.getUnid());

			// Update folder list
			ArrayList<String> folders = new ArrayList<>(Arrays.asList(task.getFolders()));

			if (folders.size() > 0) {
				// A message id absent from the index counts as appended, otherwise as updated.
				boolean isAppend = null == index || !index.containsMessageId(task.getMessageId());
				if (isAppend) {
					EmailSyncTask.incrementAppended();
				} else {
					EmailSyncTask.incrementUpdated();
				}

				// The index entry is written only when a subject is present and there is an index (a
				// restore has none).
				if (task.getSubject() != null && null != index) {
					index.put(task.getUnid(), task.getSubject(), task.getMessageId(), null, folders, !task.isSeen());
				}
			} else {
				throw new SyncException("Message folder is missing. MessageId: " + task.getMessageId() + ". Unid: "
						+ task.getUnid());
			}

			return null;
		} catch (EmailSyncTask.RetryException ex) {
			throw ex;
		} catch (Throwable e) {
			log.error("Error in addOrUpdateMessage: " + CommonUtils.getErrorMessage(e), e);
			return e instanceof Exception ? (Exception) e : new SyncException(CommonUtils.getErrorMessage(e));
		}
	}

	@Override
	public final void noOp() {
		// Nothing to do
	}

	/**
	 * Send CheckTrial request
	 * 
	 * @param messageIDs
	 *            Array of messageIds
	 * @return Array of trial strings if exist
	 */
	@Override
	public final String[] checkTrial(ArrayList<String> messageIDs, String unid) {
		// Failures are logged and swallowed; the result is empty or holds exactly one trial
		// string.
		try {
			JsonRequest req = new JsonRequest(settings, google.getAccessToken(),
					JsonRequest.JsonAction.CheckTrial, null);
			req.messageID = messageIDs.toArray(new String[messageIDs.size()]);

			JsonResponse res = sendRequest(req, null, null);

			if (res.ResponseData != null && res.ResponseData.trial != null && res.ResponseData.trial.length() > 0) {
				return new String[] { res.ResponseData.trial };
			}
		} catch (Exception e) {
			log.warn("Error in getEmailHeaders:" + CommonUtils.getErrorMessage(e), e);
		}

		return new String[0];
	}

	/**
	 * List the folders on the server
	 * 
	 * @return The foldersystem on the remote server
	 * @throws Exception
	 */
	@Override
	public final String[] listFolders() throws Exception {
		JsonRequest req = new JsonRequest(settings, google.getAccessToken(), JsonRequest.JsonAction.Folders, null);
		JsonResponse res = sendRequest(req, null, null);

		// Pair each folder with its display name
		String[] strFolders = new String[res.ResponseData.custom_folders.length];
		// Each entry is the display name, a "|", then the raw server name.
		for (int fi = 0; fi < strFolders.length; fi++) {
			strFolders[fi] = FolderNames.getDisplayName(res.ResponseData.custom_folders[fi]) + "|"
					+ res.ResponseData.custom_folders[fi];
		}

		return strFolders;
	}

	/**
	 * Create folder on the remote server
	 * 
	 * @param parent
	 *            Parent folder full name
	 * @param name
	 *            New folder name
	 * @return Full name of the new folder
	 * @throws Exception
	 */
	@Override
	public final String createFolder(String parent, String name) throws Exception {
		// A null or empty parent gives a top-level folder; parent "Work" and name "Reports" give
		// "Work/Reports".
		String newFolder = (parent != null && parent.length() > 0 ? parent + "/" : "") + name;

		JsonRequest req = new JsonRequest(settings, google.getAccessToken(),
				JsonRequest.JsonAction.CreateFolder, new String[] { newFolder });
		sendRequest(req, null, null);

		return newFolder;
	}

	/**
	 * Send a request to end the session on the server
	 * 
	 * @throws Exception
	 */
	@Override
	public final void logout() throws Exception {
		JsonRequest req = new JsonRequest(settings, google.getAccessToken(), JsonRequest.JsonAction.Bye, null);
		sendRequest(req, null, null);
	}

	/**
	 * Send a request to a JSON service
	 * 
	 * @param httpRequest
	 *            Source POJO that will be serialized to JSON
	 * @param uploadPath
	 *            Full path to the local file
	 * @param messageUnid
	 *            Uploaded message UNID
	 * @return The parsed JSON from the server
	 * @throws Exception
	 */
	private JsonResponse sendRequest(JsonRequest httpRequest, String uploadPath, String messageUnid)
			throws Exception {
		HttpURLConnection conn;
		// Repeated after proxy authentication
		while (true) {
			// Configure HTTP request
			httpRequest.sess_id = sessionId;

			// Convert request into JSON
			String request = new GsonBuilder().disableHtmlEscaping().create().toJson(httpRequest, JsonRequest.class);

			// Raw line breaks are removed so the JSON stays on one line and the first CRLF written
			// after it marks where the file bytes begin.
			if (request.contains("\n") || request.contains("\r")) {
				request = request.replace("\n", "").replace("\r", "");

			}

			// Open HTTP connection to the server
			URL url = new URL(settings.getProtocol() + "://" + settings.getServiceAddress());
			conn = (HttpURLConnection) url.openConnection();
			// Both timeouts are 30 seconds.
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Convert JSON to byte array
			byte[] jsonBytes = request.getBytes("UTF-8");
			int jsonRequestSize = jsonBytes.length;

			File uploadFile = null;
			// Add the file size to the content length
			int contentLength = jsonRequestSize;
			if (uploadPath != null) {
				uploadFile = new File(uploadPath);
				if (!uploadFile.exists()) {
					log.warn("File " + uploadPath + " is not found.");
					throw new MissingFileException(uploadPath);
				}

				// The 2 bytes are the CRLF separator, e.g. a 300-byte JSON and a 5000-byte file
				// give 5302.
				contentLength += 2 + uploadFile.length();
			}

			// Fixed-length streaming unless plain HTTP is used
			if (!settings.getProtocol().equalsIgnoreCase("http")) {
				conn.setFixedLengthStreamingMode(contentLength);
			}
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("User-Agent", "AweSync.Mail");

			// The unid header is sent only for a non-empty unid, i.e. uploads.
			if (messageUnid != null && messageUnid.length() > 0) {
				conn.setRequestProperty("X-Lotus-UniversalID", messageUnid);
			}

			// Authenticate at the proxy
			if (google.isFinished() && settings.isProxyEnabled()) {
				ProxyConfigurator.authenticate();
			}

			// The catch order matters: UnknownHostException is an IOException and must be caught
			// before the generic branch, which lets ProxyConfigurator inspect the failed
			// connection before rethrowing.
			try {
				// Connect to the server
				conn.connect();
			} catch (NoSuchElementException ex) {
				log.warn(CommonUtils.getErrorMessage(ex), ex);
				throw new IOException("Please define correct proxy configuration.");
			} catch (UnknownHostException ex) {
				log.warn(ex + ": " + CommonUtils.getErrorMessage(ex));
				throw new IOException("Can't resolve target host, please define correct proxy configuration.");
			} catch (IOException ex) {
				ProxyConfigurator.handleConnectFailure(conn);
				throw ex;
			}

			// Upload content in batches
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			int unflushedBytes = 0, byteRead = 0, flushedBytes = 0;
			try {
				// Write JSON
				out.write(jsonBytes, 0, jsonBytes.length);
				unflushedBytes += jsonBytes.length;
				if (uploadPath != null) {
					out.write("\r\n".getBytes("UTF-8"), 0, 2);
					unflushedBytes += 2;
					// Append the file
					FileInputStream ifs = new FileInputStream(uploadFile);
					try {
						byte[] buff = new byte[1024];
						boolean lastChunk;
						do {
							lastChunk = false;
							if ((byteRead = ifs.read(buff)) <= 0) {
								break;
							}
							// Never write more than the announced content length
							if (contentLength - (flushedBytes + unflushedBytes) < byteRead) {
								byteRead = contentLength
										- (flushedBytes + unflushedBytes);
								lastChunk = true;

								if (byteRead <= 0) {
									break;
								}
							}

							out.write(buff, 0, byteRead);
							unflushedBytes += byteRead;

							// Flush after each batch
							if (unflushedBytes > 131072) {
								out.flush();
								flushedBytes = flushedBytes + unflushedBytes;
								unflushedBytes = 0;
							}
						} while (!lastChunk);
						out.flush();
					} finally {
						ifs.close();
					}
				}
			} catch (IOException e) {
				log.debug("Written bytes: " + (unflushedBytes + flushedBytes) + ", len: " + byteRead
						+ ", contentLength: " + contentLength);
				throw e;
			}
			out.flush();
			out.close();

			// Response status code
			int code;
			try {
				code = conn.getResponseCode();
			} catch (SocketException ce) {
				log.debug("Sent JSON: " + HashUtils.hash(request));
				throw new IOException("Can't connect to proxy server. (" + CommonUtils.getErrorMessage(ce) + ")", ce);
			} catch (NoSuchElementException ex) {
				log.warn(CommonUtils.getErrorMessage(ex), ex);
				throw new IOException("Please define correct proxy configuration.");
			}
			// The loop exits only on 200; every other status either throws or, for a first 407,
			// retries.
			if (code == HttpURLConnection.HTTP_OK) {
				break;
			} else if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
				if (!google.isFinished() && settings.isProxyAuthEnabled() && settings.isProxyEnabled()) {
					google.markFinished();
				} else {
					throw new IOException("Can't connect to IMAP service. Please define correct proxy credentials.");
				}
			} else if (code < 0) {
				throw new IOException("Please define correct proxy configuration.");
			} else {
				throw new IOException("Can't connect to IMAP service. Response: " + conn.getResponseMessage()
						+ " (" + conn.getResponseCode() + ")");
			}
		}

		// Declare return value
		JsonResponse parsedJSON = null;

		// Response stream
		InputStream in = null;
		try {
			// Read response
			in = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(in, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String jsonResponse = "", line;

			// Collect JSON string
			while ((line = br.readLine()) != null) {
				// Append string
				jsonResponse += line + "\n";
			}

			// Close streams
			br.close();
			isr.close();

			// Convert JSON to POJO
			Gson gson = new Gson();
			parsedJSON = gson.fromJson(jsonResponse, JsonResponse.class);
			// Handle failed responses
			if (parsedJSON.Result == null || !parsedJSON.Result.equalsIgnoreCase("OK")) {
				log.debug("JSON Response (orig): " + HashUtils.hash(jsonResponse) + " "
						+ Forms.AppInfo.describe(false, true));
				log.debug(
						"JSON Response (json): "
								+ HashUtils.hash(new GsonBuilder().disableHtmlEscaping().create().toJson(parsedJSON,
										JsonResponse.class)));

				String error;
				if (parsedJSON.Error != null && parsedJSON.Error.length() > 0) {
					error = parsedJSON.Error;
				} else {
					error = "Error response: " + parsedJSON.Result;
				}
				// This help path in the error means the account needs activation; confirming the
				// dialog retries the task, declining ends it with a ConfigException.
				if (error.contains("/mail/accounts/bin/answer.py?answer=78754")) {
					if (showActivationDialog()) {
						throw new EmailSyncTask.RetryException();
					} else {
						throw new EmailSyncTask.ConfigException(
								"Need to activate your Google account, then try to synchronize again.");
					}
				} else {
					// Retries 1 to 10 sleep sleepRetries * 5000 ms, e.g. 15 s on the third; after
					// that the session limit is reduced, with a 3-minute sleep once it drops to
					// zero or below.
					if (parsedJSON.RepeatAfterSleep) {
						// wait
						task.sleepRetries++;
						if (task.sleepRetries <= 10) {
							// gradual sleep increase
							FolderNames.sleep(task.sleepRetries * 5 * 1000, google);
						} else {
							// reduce session limit
							if (google.reduceSessionLimit(null, null) <= 0) {
								// all sessions have been exhausted,
								// hence sleep three minutes
								EmailSyncTask.sleep(180000);
							}
						}
						throw new EmailSyncTask.RetryException();
					} else if (parsedJSON.Repeat && task.repeatCount < 3) {
						// quick repetition
						task.repeatCount++;
						throw new EmailSyncTask.RetryException();
					} else if (parsedJSON.Result != null && parsedJSON.Result.equalsIgnoreCase("Bad")) {
						String strError = "The service couldn't process request: " + error;
						log.warn(strError);
						if (!task.isBadRequestReported()) {
							task.setBadRequestReported(true);
							throw new EmailSyncTask.AuthException(strError);
						}
					}

					throw new IOException(error);
				}
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return parsedJSON;
	}

	/**
	 * Returns true only when the user confirms the first dialog, the browser opens, and the user
	 * confirms the second dialog.
	 */
	private boolean showActivationDialog() {
		int result = JOptionPane.showOptionDialog(parent, "You need to activate your Google account to enable "
				+ "Awesync.Mail to work with proxy. To proceed with "
				+ "activation, click OK.\r\n" + "The following address opens up in a new browser window: "
				+ "https://accounts.google.com/b/0/DisplayUnlockCaptcha" + "\r\n" + "Make sure your Google account is "
				+ settings.getGoogleAccount() +
				", otherwise re-login.\r\n"
				+ "Click Continue button on the web page to allow Awesync.Mail to synchronize emails through proxy service."
				+ "\r\n"
				+ "After this, go back to Awesync.Mail and follow the instructions from a message box.",
				"AweSync.Mail", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
		if (result != JOptionPane.OK_OPTION) {
			return false;
		}

		try {
			Desktop.getDesktop().browse(new URI("https://accounts.google.com/b/0/DisplayUnlockCaptcha"));
		} catch (Exception e) {
			log.error(CommonUtils.getErrorMessage(e), e);
			JOptionPane.showOptionDialog(parent, "Can't open the following page: "
					+ "https://accounts.google.com/b/0/DisplayUnlockCaptcha" + "\r\n"
					+ "Error: " + CommonUtils.getErrorMessage(e), "AweSync.Mail", JOptionPane.DEFAULT_OPTION,
					JOptionPane.ERROR_MESSAGE,
					null, null, null);
			return false;
		}

		// Try again or quit
		int optionType;
		String message;
		// With no task the second dialog shows just an OK button.
		if (task == null) {
			message = "Try to verify your Google account again.";
			optionType = JOptionPane.DEFAULT_OPTION;
		} else {
			message = "Click OK to continue synchronization.";
			optionType = JOptionPane.OK_CANCEL_OPTION;
		}
		result = JOptionPane.showOptionDialog(parent, message, "AweSync.Mail", optionType,
				JOptionPane.INFORMATION_MESSAGE, null, null, null);
		if (result != JOptionPane.OK_OPTION) {
			return false;
		}
		return true;
	}
}
