// Stand-in for the maker's RMI library (jp.ac.tokushima_u.db.rmi): a task sent to a remote machine.
package jp.ac.tokushima_u.db.rmi;

import java.io.Serializable;

/** A task that a client hands to RemoteMachine.executeTask; T is the type of its result. */
public interface RMTask<T> extends Serializable {
}
