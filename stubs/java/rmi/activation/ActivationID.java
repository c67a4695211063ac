// Stand-in for java.rmi.activation.ActivationID (the RMI activation API, gone from JDK 17).
package java.rmi.activation;

import java.io.Serializable;
import java.rmi.server.UID;

/** Identifies one activated object. */
public class ActivationID implements Serializable {
  private final UID uid = new UID();
  final ActivationGroupID groupID;

  ActivationID(ActivationGroupID groupID) {
    this.groupID = groupID;
  }

  @Override
  public String toString() {
    return "ActivationID[" + uid + " in " + groupID + "]";
  }
}
