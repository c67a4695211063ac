// Stand-in for java.rmi.activation.ActivationGroupDesc (the RMI activation API, gone from JDK 17).
package java.rmi.activation;

import java.util.Properties;

/** Describes an activation group: the system properties and the command its JVM would start with. */
public final class ActivationGroupDesc {
  final Properties properties;
  final CommandEnvironment environment;

  public ActivationGroupDesc(Properties overrides, CommandEnvironment cmd) {
    properties = overrides;
    environment = cmd;
  }

  /** The java command and its options for a group JVM. */
  public static class CommandEnvironment {
    final String command;
    final String[] options;

    public CommandEnvironment(String cmdpath, String[] argv) {
      command = cmdpath;
      options = argv == null ? new String[0] : argv.clone();
    }
  }
}
