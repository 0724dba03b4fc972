package Syncronization.Pushers.Json;

import java.util.HashMap;

/**
 * The answer of the program's mail web service.
 */
public final class JsonResponse {

  /** "OK" when done; "Bad" when the request can't be processed */
  public String Result;
  public String Error;
  /** Ask again after a pause */
  public boolean RepeatAfterSleep;
  /** Ask again at once */
  public boolean Repeat;
  public ResponseData ResponseData;

  /** What the action returned */
  public static final class ResponseData {
    public boolean is_processed;
    /** Read marks held by Google: message id -> read */
    public HashMap<String, Boolean> seen_back;
    /** Message ids no longer in Google */
    public String[] delete_back;
    /** The trial mark carried by the messages */
    public String trial;
    /** The folder names */
    public String[] custom_folders;
  }
}
