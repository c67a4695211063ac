// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf.content): a dict node.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Keys to nodes, in insertion order. A value may be replaced while the key set is iterated. */
public class UDict extends UObject {
  private final Map<String, UObject> map = new LinkedHashMap<>();

  public Set<String> getKeySet() { return map.keySet(); }
  public UObject getObject(String key) { return map.get(key); }
  public void putObject(String key, UObject value) { map.put(key, value); }

  @Override
  public boolean equals(Object o) {
    return o instanceof UDict && ((UDict) o).map.equals(map);
  }

  @Override
  public int hashCode() {
    return map.hashCode();
  }
}
