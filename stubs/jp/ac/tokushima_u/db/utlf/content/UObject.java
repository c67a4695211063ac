// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf.content): a node of the content tree.
package jp.ac.tokushima_u.db.utlf.content;

import java.io.Serializable;

/** A node of a record's content: a dict, an array, a string or a reference. */
public abstract class UObject implements Serializable {
  public boolean isDict() { return this instanceof UDict; }
  public boolean isArray() { return this instanceof UArray; }
  public boolean isReference() { return this instanceof UReference; }
  public UDict asDict() { return (UDict) this; }
  public UArray asArray() { return (UArray) this; }
  public UReference asReference() { return (UReference) this; }
}
