// Plain stand-in for the maker's media grid (jp.ac.tokushima_u.db.media.grid): a set of machines.
package jp.ac.tokushima_u.db.media.grid;

import java.util.ArrayList;

/** The machines of a grid. */
public class MediaGrid<M extends MediaMachine> extends ArrayList<M> {
  /** Lets the machines go when the work is done. */
  public void vacuum() {
    clear();
  }
}
