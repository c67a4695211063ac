// Stand-in for the maker's UTLF repository interface (jp.ac.tokushima_u.db.utlf.repository).
package jp.ac.tokushima_u.db.utlf.repository;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Set;

import jp.ac.tokushima_u.db.rmi.RemoteMachine;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFEqIdPair;
import jp.ac.tokushima_u.db.utlf.UTLFId;

/** The remote repository of UTLF records, bound in the RMI registry under this interface's name (and that + "/SSL"). */
public interface UTLFRepository extends RemoteMachine {
  /** The record of id (replaces: or the record that replaces it), references expanded depth deep; null when missing or deleted. */
  UTLF utlfRepositoryRetrieve(UTLFId id, boolean replaces, int depth) throws RemoteException;
  UTLF utlfRepositoryRetrieve(UTLFId id, boolean replaces) throws RemoteException;
  UTLF utlfRepositoryRetrieve(UTLFId id) throws RemoteException;
  Boolean utlfRepositoryRegister(UTLF utlf, String registrant) throws RemoteException;
  Boolean utlfRepositoryRegister(UTLF utlf) throws RemoteException;
  /** The ids equivalent to id, transitively, id included. */
  Set<UTLFId> utlfRepositoryRetrieveEqIds(UTLFId id) throws RemoteException;
  Set<UTLFEqIdPair> utlfRepositoryRetrieveEqIdPairs(UTLFId id) throws RemoteException;
  /** Replaces the pairs that origin registered before with these. */
  Boolean utlfRepositoryRegisterEqIdPairs(Collection<UTLFEqIdPair> pairs, String origin, String registrant) throws RemoteException;
}
