// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf): the content of a record.
package jp.ac.tokushima_u.db.utlf;

import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;

/** A record's content tree: one dict or one array. */
public class UTLFContent {
  final UObject top;

  public UTLFContent(UDict dict) {
    top = dict;
  }

  public UTLFContent(UArray array) {
    top = array;
  }
}
