// Stand-in for the maker's RMI library (jp.ac.tokushima_u.db.rmi.impl): SSL server sockets.
package jp.ac.tokushima_u.db.rmi.impl;

import javax.rmi.ssl.SslRMIServerSocketFactory;

/** SSL server sockets for a remote machine; the key store comes from the javax.net.ssl.* properties. */
public class RMSSLServerSocketFactory extends SslRMIServerSocketFactory {
}
