// Plain stand-in for the maker's media grid (jp.ac.tokushima_u.db.media.grid): one machine.
package jp.ac.tokushima_u.db.media.grid;

/** One machine of a grid, by host name. */
public class MediaMachine {
  final String host;

  public MediaMachine(String host) {
    this.host = host;
  }

  @Override
  public String toString() {
    return host;
  }
}
