// Stand-in for the maker's utility library (jp.ac.tokushima_u.db.common): date and time helpers.
package jp.ac.tokushima_u.db.common;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

public class ChronoUtility {
  private ChronoUtility() {}

  public static long nowAsEpochMillisecond() {
    return System.currentTimeMillis();
  }

  public static LocalDateTime nowAsLocalDateTime() {
    return LocalDateTime.now();
  }

  /** ISO 8601 date-time (or date) text; text without an offset is read as UTC. Throws DateTimeException when it is none. */
  public static ZonedDateTime ISO8601toDateTime(String text) {
    if (!text.contains("T")) return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC);
    TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parse(text);
    if (t.isSupported(ChronoField.OFFSET_SECONDS)) return ZonedDateTime.from(t);
    return LocalDateTime.from(t).atZone(ZoneOffset.UTC);
  }

  /** ISO 8601 text, with its offset (2026-12-18T09:00:00+09:00) or without (2026-12-18T09:00:00). */
  public static String dateTimeToISO8601(ZonedDateTime zdt, boolean withOffset) {
    return withOffset ? zdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                      : zdt.toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
  }
}
