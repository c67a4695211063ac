// Stand-in for java.rmi.activation.ActivationGroupID (the RMI activation API, gone from JDK 17).
package java.rmi.activation;

import java.io.Serializable;
import java.rmi.server.UID;

/** Names a group registered with the activation system. */
public class ActivationGroupID implements Serializable {
  private final UID uid = new UID();
  final transient ActivationGroupDesc desc;

  ActivationGroupID(ActivationGroupDesc desc) {
    this.desc = desc;
  }

  @Override
  public String toString() {
    return "ActivationGroupID[" + uid + "]";
  }
}
