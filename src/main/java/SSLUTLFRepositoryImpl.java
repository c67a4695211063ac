/*
 * Builds a UTLFRepositoryImpl that is handed an RMSSLClientSocketFactory and an
 * RMSSLServerSocketFactory together with the activation ID and data.
 */
import java.io.IOException;
import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationID;

import jp.ac.tokushima_u.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.tokushima_u.db.rmi.impl.RMSSLServerSocketFactory;
import jp.ac.tokushima_u.db.utlf.repository.UTLFRepository;

/**
 * UTLF repository implementation (Using SSL)
 */
public class SSLUTLFRepositoryImpl 
       extends UTLFRepositoryImpl 
       implements UTLFRepository {
    /**
     * Constructor
     */
    public SSLUTLFRepositoryImpl(ActivationID id, MarshalledObject data)
	throws RemoteException, IOException, ClassNotFoundException {
	// New factory instances are created for each constructed object and passed to the parent
	// constructor.
	super(id, data, new RMSSLClientSocketFactory(), new RMSSLServerSocketFactory());
    }
}
