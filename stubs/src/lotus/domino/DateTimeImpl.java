/*
 * Stand-in for the IBM Notes client API (lotus.domino), which these machines lack. Only the
 * members the program calls; the data lives in a Notes data folder of plain text files (see
 * the README).
 */
package lotus.domino;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** A date and time, written in the data files as yyyy-MM-dd HH:mm[:ss] (local time) */
final class DateTimeImpl implements DateTime {

  static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

  private final Date date;

  DateTimeImpl(Date date) {
    this.date = new Date(date.getTime() / 1000 * 1000);
  }

  /** The date of a value such as 2026-12-01, 2026-12-01 09:30 or 2026-12-01 09:30:15; else null */
  static DateTimeImpl parse(String text) {
    String[] formats = { FORMAT, "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
    for (String format : formats) {
      if (text.length() == format.length()) {
        try {
          SimpleDateFormat parser = new SimpleDateFormat(format);
          parser.setLenient(false);
          return new DateTimeImpl(parser.parse(text));
        }
        catch (ParseException e) {
          // not a date of this format
        }
      }
    }
    return null;
  }

  @Override
  public Date toJavaDate() {
    return new Date(date.getTime());
  }

  @Override
  public String toString() {
    return new SimpleDateFormat(FORMAT).format(date);
  }

  @Override
  public void recycle() {
  }
}
