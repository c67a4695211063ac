// Stand-in for java.rmi.activation.Activatable (the RMI activation API, gone from JDK 17).
package java.rmi.activation;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

/**
 * A remote object that the activation system creates. register() activates the object at once in
 * this JVM instead of in a group JVM started by rmid (no rmid exists on JDK 17, and the group
 * options name flags that it lacks); this JVM then serves it until it stops.
 */
public abstract class Activatable extends RemoteServer {
  /** The objects activated here, kept so that they stay exported. */
  private static final List<Remote> active = new ArrayList<>();

  protected Activatable(ActivationID id, int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
      throws RemoteException {
    UnicastRemoteObject.exportObject(this, port, csf, ssf);
  }

  /**
   * Loads desc's class from its location (this class is boot-loaded, so it cannot name the
   * application's classes), creates it through its (ActivationID, MarshalledObject) constructor,
   * and returns its stub.
   */
  public static Remote register(ActivationDesc desc) throws RemoteException {
    try {
      Class<?> c = RMIClassLoader.loadClass(desc.location, desc.className);
      Constructor<?> constructor = c.getConstructor(ActivationID.class, MarshalledObject.class);
      Remote object = (Remote) constructor.newInstance(new ActivationID(desc.groupID), desc.data);
      synchronized (active) {
        active.add(object);
      }
      return RemoteObject.toStub(object);
    } catch (InvocationTargetException ex) {
      throw new RemoteException("cannot activate " + desc.className, ex.getCause());
    } catch (ReflectiveOperationException | java.io.IOException | ClassCastException ex) {
      throw new RemoteException("cannot activate " + desc.className, ex);
    }
  }
}
