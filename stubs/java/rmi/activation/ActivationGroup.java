// Stand-in for java.rmi.activation.ActivationGroup (the RMI activation API, gone from JDK 17).
package java.rmi.activation;

/**
 * Gives the activation system of this JVM. No rmid runs: each group registered gets its id here,
 * and its objects are activated in this JVM (see Activatable.register).
 */
public abstract class ActivationGroup {
  private ActivationGroup() {}

  public static ActivationSystem getSystem() {
    return ActivationGroupID::new;
  }
}
