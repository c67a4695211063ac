// Stand-in for the maker's RMI library (jp.ac.tokushima_u.db.rmi): the result of a task.
package jp.ac.tokushima_u.db.rmi;

import java.io.Serializable;

/** Holds the one value that a task gave, null for none. */
public class RMResult<T> implements Serializable {
  private final T value;

  public RMResult(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }
}
