// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf.content): a string node.
package jp.ac.tokushima_u.db.utlf.content;

/** A text value. */
public class UString extends UObject {
  private final String text;

  public UString(String text) { this.text = text; }

  public String getText() { return text; }

  @Override
  public boolean equals(Object o) {
    return o instanceof UString && ((UString) o).text.equals(text);
  }

  @Override
  public int hashCode() { return text.hashCode(); }
}
