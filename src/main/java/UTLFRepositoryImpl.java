/*
 * Serves repository requests over remote-machine calls, backed by two UTLFRepositoryDatabase
 * instances. Retrieval reads the local database and can replace UTLF id references inside the
 * returned content with the referenced records' contents, up to a given depth. Registration and
 * equivalent-id lookups go to the registration database. Each public operation holds one permit of
 * a shared fair semaphore while it runs, and wraps any exception in a RemoteException. The
 * constructors open both databases; exitRemoteMachine closes them.
 */
import java.io.IOException;
import java.net.URI;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import jp.ac.tokushima_u.db.rmi.RMResult;
import jp.ac.tokushima_u.db.rmi.RMTask;
import jp.ac.tokushima_u.db.rmi.impl.RemoteMachineImpl;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFContent;
import jp.ac.tokushima_u.db.utlf.UTLFEqIdPair;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UArray;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepository;

public class UTLFRepositoryImpl extends RemoteMachineImpl implements UTLFRepository {
	/**
	 * Permit count of the fair semaphore, so it bounds how many public operations can run at the
	 * same time across both databases.
	 */
	private static final int NumberOfSimultaneousRequests = 24  * 4 * 4;
	/**
	 * Closes each database independently and ignores its SQLException, so a failed close of the
	 * local one still lets the other close and the superclass shutdown run.
	 */
	@Override
	protected void exitRemoteMachine() {
		try {
			if (repDBLocal != null) repDBLocal.close();
		} catch (SQLException ex) {
		}
		try {
			if (repDB != null) repDB.close();
		} catch (SQLException ex) {
		}
		super.exitRemoteMachine();
	}

	/**
	 * Keeps initialize from rebuilding the server lists, databases and semaphore if it is called
	 * again.
	 */
	private boolean initialized = false;
	private List<String> rdbServers;
	private List<String> rdbLocalServers;
	private UTLFRepositoryDatabase repDBLocal;
	private UTLFRepositoryDatabase repDB;
	private Semaphore accessLimiter;

	private void initialize() {
		if (initialized) return;

		rdbLocalServers = new ArrayList<>();
		rdbLocalServers.add("jdbc:postgresql://localhost:5432/repository?user=utlf&password=");
		rdbServers = new ArrayList<>();
		// The registration databases: JDBC URLs, comma separated; unset, the two below.
		String databases = System.getProperty("jp.ac.tokushima_u.db.utlf.repository.database");
		// A set property replaces both default servers rather than adding to them; each
		// comma-separated piece is used as-is, without trimming.
		if (databases != null) rdbServers.addAll(Arrays.asList(databases.split(","))); else {
		rdbServers.add("jdbc:postgresql://203.0.113.10:5432/repository?user=utlf&password=");
		rdbServers.add("jdbc:postgresql://203.0.113.11:5432/repository?user=utlf&password=");
		}
		// The local database is built with 16 and the registration one with 4; what that argument
		// controls is decided inside UTLFRepositoryDatabase.
		repDBLocal = new UTLFRepositoryDatabase(rdbLocalServers, 16);
		try {
			repDBLocal.open();
		} catch (SQLException ex) {
		}
		repDB = new UTLFRepositoryDatabase(rdbServers, 4);
		try {
			repDB.open();
		} catch (SQLException ex) {
		}
		accessLimiter = new Semaphore(NumberOfSimultaneousRequests, true);
		initialized = true;
	}

	public UTLFRepositoryImpl(ActivationID id, MarshalledObject data, RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
		throws RemoteException, IOException, ClassNotFoundException {
		super(id, data, csf, ssf);
		initialize();
	}

	public UTLFRepositoryImpl(ActivationID id, MarshalledObject data)
		throws RemoteException, IOException, ClassNotFoundException {
		this(id, data, null, null);
	}

	@Override
	public <T> RMResult<T> executeTask(RMTask<T> t) throws RemoteException {
		return createResult(null);
	}

	/**
	 * Returns uo with its reachable UTLF id references expanded, at most depth reference hops
	 * deep. Depth drops only when a reference is followed, so nested dicts and arrays do not
	 * consume it. Dicts are updated in place, while arrays are rebuilt into a new UArray. For
	 * example, with depth 1, reference A becomes A's content dict, and references inside A stay as
	 * they are, because the recursive call gets depth 0.
	 */
	private UObject retrieveExpand(UObject uo, boolean replaces, int depth, List<String> expanded) {
		if (depth == 0) return uo;
		if (uo == null) return null;
		if (uo.isDict()) {
			UDict dict = uo.asDict();
			for (String key : dict.getKeySet()) {
				dict.putObject(key, retrieveExpand(dict.getObject(key), replaces, depth, expanded));
			}
			return dict;
		} else if (uo.isArray()) {
			UArray array = uo.asArray();
			UArray narray = new UArray();
			for (UObject o : array) narray.addObject(retrieveExpand(o, replaces, depth, expanded));
			return narray;
		} else if (uo.isReference()) {
			UReference ur = uo.asReference();
			// Skips ids already on this path, either the record's own id or its replaces URI, so a
			// cycle such as A to B to A stops instead of recursing.
			if (expanded.contains(ur.getText())) return ur;
			if (!ur.isUTLFId()) return ur;
			try {
				UTLF utlf = repDBLocal.retrieve(ur.toUTLFId(), replaces);
				if (utlf == null) return ur;
				if (utlf.isDeleted()) return ur;
				// Copies the list before adding to it, so the ids on this branch do not block
				// expansion of the same reference in sibling branches.
				expanded = new ArrayList<>(expanded);
				expanded.add(ur.getText());
				URI uri = utlf.getReplaces();
				if (uri != null) expanded.add(uri.toString());
				return retrieveExpand(utlf.getContentDict(), replaces, depth - 1, expanded);
			} catch (UTLFException | IOException | SQLException ex) {
			}
			return ur;
		} else {
			return uo;
		}
	}

	@Override
	public UTLF utlfRepositoryRetrieve(UTLFId id, boolean replaces, int depth) throws RemoteException {
		accessLimiter.acquireUninterruptibly();
		try {
			UTLF utlf = repDBLocal.retrieve(id, replaces);
			// A deleted record is reported as null, the same as an absent one.
			if (utlf != null && utlf.isDeleted()) return null;
			if (utlf != null && depth > 0) {
				List<String> expanded = new ArrayList<>();
				expanded.add(id.toString());
				URI uri = utlf.getReplaces();
				if (uri != null) expanded.add(uri.toString());
				// The requested id and its replaces URI seed the visited list, so content that
				// refers back to the record itself is left as a reference.
				UObject uo = retrieveExpand(utlf.getContentDict(), replaces, depth, expanded);
				UTLFContent content = null;
				if (uo != null) {
					if (uo.isDict()) {
						content = new UTLFContent(uo.asDict());
					} else if (uo.isArray()) {
						content = new UTLFContent(uo.asArray());
					} else {
						UDict dict = new UDict();
						dict.putObject("", uo);
						content = new UTLFContent(dict);
					}
				}
				utlf.setContent(content);
			}
			return utlf;
		} catch (Exception ex) {
			throw new RemoteException("UTLF: ", ex);
		} finally {
			// The permit is released even when the lookup or the expansion throws.
			accessLimiter.release();
		}
	}

	@Override
	public UTLF utlfRepositoryRetrieve(UTLFId id, boolean replaces) throws RemoteException {
		// Depth 0 returns the record without expanding any references.
		return utlfRepositoryRetrieve(id, replaces, 0);
	}

	@Override
	public UTLF utlfRepositoryRetrieve(UTLFId id) throws RemoteException {
		return utlfRepositoryRetrieve(id, false, 0);
	}

	@Override
	public Boolean utlfRepositoryRegister(UTLF utlf, String registrant) throws RemoteException {
		accessLimiter.acquireUninterruptibly();
		try {
			// Unlike retrieval, registration uses the registration database rather than the local
			// one.
			return repDB.register(utlf, registrant);
		} catch (Exception ex) {
			throw new RemoteException("UTLF: ", ex);
		} finally {
			accessLimiter.release();
		}
	}

	@Override
	public Boolean utlfRepositoryRegister(UTLF utlf) throws RemoteException {
		// Passes null as the registrant.
		return utlfRepositoryRegister(utlf, null);
	}

	@Override
	public Set<UTLFId> utlfRepositoryRetrieveEqIds(UTLFId id) throws RemoteException {
		accessLimiter.acquireUninterruptibly();
		try {
			return repDB.retrieveEqIds(id);
		} catch (Exception ex) {
			throw new RemoteException("UTLF: ", ex);
		} finally {
			accessLimiter.release();
		}
	}

	@Override
	public Set<UTLFEqIdPair> utlfRepositoryRetrieveEqIdPairs(UTLFId id) throws RemoteException {
		accessLimiter.acquireUninterruptibly();
		try {
			return repDB.retrieveEqIdPairs(id);
		} catch (Exception ex) {
			throw new RemoteException("UTLF: ", ex);
		} finally {
			accessLimiter.release();
		}
	}

	/**
	 * Stores the whole pair collection through one registration-database call, under a single
	 * permit.
	 */
	@Override
	public Boolean utlfRepositoryRegisterEqIdPairs(Collection<UTLFEqIdPair> pairs, String origin, String registrant) throws RemoteException {
		accessLimiter.acquireUninterruptibly();
		try {
			return repDB.registerEqIdPairs(pairs, origin, registrant);
		} catch (Exception ex) {
			throw new RemoteException("UTLF: ", ex);
		} finally {
			accessLimiter.release();
		}
	}
}
