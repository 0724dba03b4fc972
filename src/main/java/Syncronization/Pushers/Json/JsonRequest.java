package Syncronization.Pushers.Json;

import Syncronization.FolderNames;
import Syncronization.Settings;

import Utils.license.LicenseChecker;

/**
 * A request to the program's mail web service, sent as one line of JSON (for Append, followed by
 * CRLF and the EML file's bytes).
 */
public final class JsonRequest {

  /** What the service is asked to do */
  public enum JsonAction { Seen, SeenBack, DeleteBack, Delete, Append, CheckTrial, Folders, CreateFolder, Bye }

  public JsonAction action;
  /** The Google account and its access token */
  public String email;
  public String access_token;
  /** The Google folders of the request: for Append the target folder and the labels */
  public String[] folders;
  public String[] messageID;
  public boolean[] seen;
  public String PostedDate;
  /** The folders of the message as the index last knew them */
  public String[] idx_folders;
  public String sess_id;
  /** The header of the trial mark, for CheckTrial */
  public String trial_header;

  public JsonRequest(Settings settings, String accessToken, JsonAction action, String[] folders) {
    this.action = action;
    this.email = settings.getGoogleAccount();
    this.access_token = accessToken;
    this.trial_header = action == JsonAction.CheckTrial ? LicenseChecker.getTrialHeader() : null;
    this.folders = folders == null || action == JsonAction.CreateFolder ? folders : convertFolderNameFromLotusToImap(folders, settings);
  }

  /** The Google folders of messages in these Notes folders, as the IMAP pusher labels them */
  public static String[] convertFolderNameFromLotusToImap(String[] folders, Settings settings) {
    return FolderNames.getLabels(folders, settings);
  }
}
