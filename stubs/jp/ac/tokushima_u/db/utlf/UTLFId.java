// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf): a record id.
package jp.ac.tokushima_u.db.utlf;

import java.io.Serializable;

/** The id of a record: an absolute URI. */
public class UTLFId implements Serializable {
  private final String text;

  public UTLFId(String text) throws UTLFException {
    UTLF.toAbsoluteURI(text);
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof UTLFId && ((UTLFId) o).text.equals(text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }
}
