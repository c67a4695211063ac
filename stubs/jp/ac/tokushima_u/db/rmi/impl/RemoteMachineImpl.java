// Stand-in for the maker's RMI library (jp.ac.tokushima_u.db.rmi.impl): the activatable remote machine.
package jp.ac.tokushima_u.db.rmi.impl;

import java.rmi.MarshalledObject;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import jp.ac.tokushima_u.db.rmi.RMResult;
import jp.ac.tokushima_u.db.rmi.RemoteMachine;

/**
 * Exported on an anonymous port with the given socket factories (null: RMI's defaults).
 * exitRemoteMachine() runs once when the JVM shuts down.
 */
public abstract class RemoteMachineImpl extends Activatable implements RemoteMachine {
  protected RemoteMachineImpl(ActivationID id, MarshalledObject data, RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
      throws RemoteException {
    super(id, 0, csf, ssf);
    Runtime.getRuntime().addShutdownHook(new Thread(this::exitRemoteMachine));
  }

  protected <T> RMResult<T> createResult(T value) {
    return new RMResult<>(value);
  }

  /** Stops serving: unexports this machine. */
  protected void exitRemoteMachine() {
    try {
      UnicastRemoteObject.unexportObject(this, true);
    } catch (NoSuchObjectException ex) {
      // already unexported
    }
  }
}
