package Utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import lotus.domino.NotesException;

import org.apache.log4j.Logger;

/**
 * Small helpers shared by the whole program: error texts, ids, dates and thread dumps.
 */
public final class CommonUtils {

  private static Logger LOG = Logger.getLogger("mainlogger");

  /** One id for every request this process sends to the web service */
  private static final String SYNC_CONTEXT = generateId();

  private CommonUtils() {
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() <= 0;
  }

  /** The message of the exception; the Notes text of a NotesException, the class name when empty */
  public static String getErrorMessage(Throwable e) {
    if (e == null) {
      return "";
    }
    String msg = e instanceof NotesException && !isEmpty(((NotesException) e).text) ? ((NotesException) e).text : e.getMessage();
    return isEmpty(msg) ? e.getClass().getName() : msg;
  }

  public static String getMessage(Throwable e) {
    return getErrorMessage(e);
  }

  /** The message of the exception followed by the messages of its causes */
  public static String getErrorDetails(Throwable e) {
    StringBuilder sb = new StringBuilder(getErrorMessage(e));
    for (Throwable cause = e == null ? null : e.getCause(); cause != null && cause != cause.getCause(); cause = cause.getCause()) {
      String msg = getErrorMessage(cause);
      if (sb.indexOf(msg) < 0) {
        sb.append(" (").append(msg).append(")");
      }
    }
    return sb.toString();
  }

  /** A new random id of 32 hexadecimal digits */
  public static String generateId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  /** The id of this process's sessions with the web service */
  public static String getSyncContext() {
    return SYNC_CONTEXT;
  }

  public static Date getCurrentDate() {
    return new Date();
  }

  public static Date now() {
    return getCurrentDate();
  }

  public static String formatDate(Date date) {
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
  }

  /** Writes the stack of every live thread to the log */
  public static void printThreads(String header) {
    StringBuilder sb = new StringBuilder(header);
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      sb.append("\n").append(entry.getKey().getName()).append(":\n").append(format(entry.getValue()));
    }
    LOG.debug(sb.toString());
  }

  public static String getStackTrace(Thread thread) {
    return format(thread.getStackTrace());
  }

  private static String format(StackTraceElement[] stack) {
    StringBuilder sb = new StringBuilder();
    for (StackTraceElement element : stack) {
      sb.append("    at ").append(element).append("\n");
    }
    return sb.toString();
  }
}
