// Stand-in for the maker's RMI library (jp.ac.tokushima_u.db.rmi.impl): SSL client sockets.
package jp.ac.tokushima_u.db.rmi.impl;

import javax.rmi.ssl.SslRMIClientSocketFactory;

/** SSL sockets to a remote machine; the trust store comes from the javax.net.ssl.* properties. */
public class RMSSLClientSocketFactory extends SslRMIClientSocketFactory {
}
