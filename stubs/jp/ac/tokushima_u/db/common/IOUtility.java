// Stand-in for the maker's utility library (jp.ac.tokushima_u.db.common): file helpers.
package jp.ac.tokushima_u.db.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class IOUtility {
  private IOUtility() {}

  public static byte[] fileToByteArray(File file) throws IOException {
    return Files.readAllBytes(file.toPath());
  }

  /** The file's UTF-8 text. */
  public static CharSequence fileToBuffer(File file) throws IOException {
    return new String(fileToByteArray(file), StandardCharsets.UTF_8);
  }

  public static Reader openReader(File file) throws IOException {
    return new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
  }

  public static PrintWriter openPrintWriter(File file) throws IOException {
    return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
  }
}
