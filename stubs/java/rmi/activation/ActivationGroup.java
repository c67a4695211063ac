// Stand-in for java.rmi.activation.ActivationGroup (the RMI activation API, gone from JDK 17).
package java.rmi.activation;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the activation system of this JVM. No rmid runs: groups are recorded here, and their
 * objects are activated in this JVM (see Activatable.register).
 */
public abstract class ActivationGroup {
  private static final List<ActivationGroupID> groups = new ArrayList<>();

  private ActivationGroup() {}

  public static ActivationSystem getSystem() {
    return desc -> {
      synchronized (groups) {
        ActivationGroupID id = new ActivationGroupID(desc);
        groups.add(id);
        return id;
      }
    };
  }
}
