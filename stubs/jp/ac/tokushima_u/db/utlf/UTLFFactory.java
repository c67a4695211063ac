// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf): reading records from bytes.
package jp.ac.tokushima_u.db.utlf;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xml.sax.InputSource;

/** Reads records from stored bytes. */
public class UTLFFactory {
  /** Records with more elements than these are handed to the media grid, where there is one. */
  public static int RDFParseByMyself_Elements = 0;
  public static int RDFCreateByMyself_Elements = 0;
  /** The share of records handed to the media grid even when small. */
  public static double ForceToUseGridRatio = 0.0;

  private UTLFFactory() {}

  /** The record in bytes from offset on, without its content. */
  public static UTLF parseMeta(byte[] bytes, int offset) throws UTLFException {
    try {
      return new UTLF(new InputSource(new ByteArrayInputStream(bytes, offset, bytes.length - offset)), false);
    } catch (IOException ex) {
      throw new UTLFException(ex);
    }
  }

  /** Whether the bytes from offset on are a well-formed record. */
  public static boolean verify(byte[] bytes, int offset) throws UTLFException {
    try {
      new UTLF(new InputSource(new ByteArrayInputStream(bytes, offset, bytes.length - offset)), true);
      return true;
    } catch (UTLFException | IOException ex) {
      return false;
    }
  }
}
