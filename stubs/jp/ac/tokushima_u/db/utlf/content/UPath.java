// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf.content): a path of dict keys.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.Arrays;
import java.util.List;

/** The keys to follow from a record's content dict. */
public class UPath {
  private final List<String> keys;

  public UPath(String... keys) { this.keys = Arrays.asList(keys); }

  public List<String> getKeys() { return keys; }
}
