// Stand-in for the maker's utility library (jp.ac.tokushima_u.db.common): Base64 text.
package jp.ac.tokushima_u.db.common;

public class Base64 {
  private static final int LINE = 76;

  private Base64() {}

  /** Base64 text of bytes, separator between lines of 76 characters ('\0' for one line). */
  public static String encode(byte[] bytes, char separator) {
    String text = java.util.Base64.getEncoder().encodeToString(bytes);
    if (separator == '\0') return text;
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < text.length(); i += LINE) {
      if (i > 0) lines.append(separator);
      lines.append(text, i, Math.min(text.length(), i + LINE));
    }
    return lines.toString();
  }
}
