// Stand-in for the maker's UTLF library (jp.ac.tokushima_u.db.utlf): a pair of equivalent ids.
package jp.ac.tokushima_u.db.utlf;

import java.io.Serializable;
import java.util.Objects;

/** Two ids, with their titles, that name the same thing, as the origin says. */
public class UTLFEqIdPair implements Serializable {
  private final UTLFId id1;
  private final String title1;
  private final UTLFId id2;
  private final String title2;
  private final String origin;

  public UTLFEqIdPair(UTLFId id1, String title1, UTLFId id2, String title2, String origin) {
    this.id1 = id1;
    this.title1 = title1;
    this.id2 = id2;
    this.title2 = title2;
    this.origin = origin;
  }

  public UTLFId getId1() { return id1; }
  public String getTitle1() { return title1; }
  public UTLFId getId2() { return id2; }
  public String getTitle2() { return title2; }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof UTLFEqIdPair)) return false;
    UTLFEqIdPair p = (UTLFEqIdPair) o;
    return id1.equals(p.id1) && id2.equals(p.id2) && Objects.equals(title1, p.title1)
        && Objects.equals(title2, p.title2) && Objects.equals(origin, p.origin);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id1, title1, id2, title2, origin);
  }
}
