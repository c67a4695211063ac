// Stand-in for java.rmi.activation.ActivationSystem (the RMI activation API, gone from JDK 17).
package java.rmi.activation;

/** Registers activation groups; see ActivationGroup.getSystem(). */
public interface ActivationSystem {
  ActivationGroupID registerGroup(ActivationGroupDesc desc);
}
