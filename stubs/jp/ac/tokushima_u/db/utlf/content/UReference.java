// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf.content): a reference node.
package jp.ac.tokushima_u.db.utlf.content;

import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;

/** A reference to another record, by its id. */
public class UReference extends UObject {
  private final String text;

  public UReference(String text) { this.text = text; }

  public String getText() { return text; }

  /** Whether the text is a record id (an absolute URI). */
  public boolean isUTLFId() {
    try {
      toUTLFId();
      return true;
    } catch (UTLFException ex) {
      return false;
    }
  }

  public UTLFId toUTLFId() throws UTLFException { return new UTLFId(text); }

  @Override
  public boolean equals(Object o) {
    return o instanceof UReference && ((UReference) o).text.equals(text);
  }

  @Override
  public int hashCode() { return text.hashCode(); }
}
