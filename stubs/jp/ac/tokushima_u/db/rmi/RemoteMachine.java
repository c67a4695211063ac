// Stand-in for the maker's RMI library (jp.ac.tokushima_u.db.rmi): the remote machine interface.
package jp.ac.tokushima_u.db.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** A machine that runs tasks for remote clients. */
public interface RemoteMachine extends Remote {
  <T> RMResult<T> executeTask(RMTask<T> task) throws RemoteException;
}
