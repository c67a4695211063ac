// Stand-in for the maker's utility library (jp.ac.tokushima_u.db.common): text helpers.
package jp.ac.tokushima_u.db.common;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class TextUtility {
  private TextUtility() {}

  /** Not null and not empty. */
  public static boolean textIsValid(CharSequence s) {
    return s != null && s.length() > 0;
  }

  /** Digits only, not empty. */
  public static boolean textIsInteger(String s) {
    return textIsValid(s) && s.chars().allMatch(c -> c >= '0' && c <= '9');
  }

  /** The number in s, 0 when there is none. */
  public static int textToInteger(String s) {
    return (int) textToLong(s);
  }

  /** The number in s, 0 when there is none. */
  public static long textToLong(String s) {
    try {
      return s == null ? 0 : Long.parseLong(s.trim());
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  /** URL-encoded UTF-8. */
  public static String textURLEncode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** Groups of three digits: 1234567 gives "1,234,567". */
  public static String textFromLong3g(long n) {
    return String.format(Locale.ROOT, "%,d", n);
  }
}
