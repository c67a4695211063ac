// Stand-in for java.rmi.activation.ActivationDesc (the RMI activation API, gone from JDK 17).
package java.rmi.activation;

import java.rmi.MarshalledObject;

/** What to activate: the class, where to load it from, its group and its initial data. */
public final class ActivationDesc {
  final ActivationGroupID groupID;
  final String className;
  final String location;
  final MarshalledObject<?> data;

  public ActivationDesc(ActivationGroupID groupID, String className, String location, MarshalledObject<?> data) {
    this.groupID = groupID;
    this.className = className;
    this.location = location;
    this.data = data;
  }
}
