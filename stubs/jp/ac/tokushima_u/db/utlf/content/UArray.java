// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf.content): an array node.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Nodes in order. */
public class UArray extends UObject implements Iterable<UObject> {
  private final List<UObject> list = new ArrayList<>();

  public void addObject(UObject o) { list.add(o); }

  @Override
  public Iterator<UObject> iterator() { return list.iterator(); }

  @Override
  public boolean equals(Object o) {
    return o instanceof UArray && ((UArray) o).list.equals(list);
  }

  @Override
  public int hashCode() {
    return list.hashCode();
  }
}
