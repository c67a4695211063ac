// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf): its exception.
package jp.ac.tokushima_u.db.utlf;

/** A record that cannot be read, or a failure while storing one. */
public class UTLFException extends Exception {
  public UTLFException(String message) {
    super(message);
  }

  public UTLFException(Throwable cause) {
    super(cause);
  }
}
