/*
 * Registers two RMI activation descriptors and binds their stubs in the local RMI registry.
 * UTLFDBRepImpl goes under the UTLFRepository interface name, and SSLUTLFDBRepImpl under that name
 * plus "/SSL". Each gets its own activation group, whose JVM receives a 12288 MB heap and system
 * properties built from three jp.ac.tokushima_u.db.rmi.* properties of this process. The first
 * argument names the host for the plain registration, the second the host for the SSL one, and
 * "AUTO" stands for the local host name.
 */
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationDesc;
import java.rmi.activation.ActivationGroup;
import java.rmi.activation.ActivationGroupDesc;
import java.rmi.activation.ActivationGroupID;
import java.rmi.registry.LocateRegistry;

import jp.ac.tokushima_u.db.utlf.repository.UTLFRepository;

/**
 * Activatable setup module
 */
public class Setup {
    private Setup() {}
    /**
     * The main
     */
    public static void main(String [] args) throws Exception {
	// Installs the default security manager before any RMI activity, unless one is already set.
	if(System.getSecurityManager() == null) {
	    System.setSecurityManager(new SecurityManager());
	}
	// Both host arguments are required; if either is missing, usage is printed and the program
	// exits with status 0.
	if(args.length < 2) {
	    System.err.println("Usage: Setup{<servername>|AUTO} {<ssl-servername>|AUTO} \n");
	    System.exit(0);
	}
//====================================================================================================
	// (1) plain registration
	String implClass = UTLFDBRepImpl.class.getName();
	// Read from this JVM's system properties; the policy value is a directory, to which a policy
	// file name is appended below.
	String codebase = java.lang.System.getProperty("jp.ac.tokushima_u.db.rmi.codebase");
	String home     = java.lang.System.getProperty("jp.ac.tokushima_u.db.rmi.home");
	String policy   = java.lang.System.getProperty("jp.ac.tokushima_u.db.rmi.policy");
	String machinename = UTLFRepository.class.getName();
	String servername = args[0];
	// AUTO resolves to this machine's host name, which the group JVM then uses as
	// java.rmi.server.hostname.
	if("AUTO".equals(servername)) { servername = java.net.InetAddress.getLocalHost().getHostName(); }
	java.util.Properties props;
	props = new java.util.Properties();

	props.put("java.security.policy", policy + "/utlf-db-manager.policy");
	props.put("java.class.path", "no_classpath");
	props.put("jp.ac.tokushima_u.db.rmi.home",   home);
	props.put("jp.ac.tokushima_u.db.rmi.policy", policy);
	props.put("jp.ac.tokushima_u.db.rmi.codebase", codebase);
	props.put("java.rmi.server.hostname", servername);

	ActivationGroupDesc rmfDesc = new ActivationGroupDesc(props,
		new ActivationGroupDesc.CommandEnvironment(null, new String[] {"-Xmx12288m", "-server", "-d64"}));
	ActivationGroupID   rmFactoryID = ActivationGroup.getSystem().registerGroup(rmfDesc);
	// The registry name is wrapped as the activation data, which the activation system hands to
	// the implementation's constructor.
	MarshalledObject<String> data = new MarshalledObject<String>(machinename);
	ActivationDesc desc = new ActivationDesc(rmFactoryID, implClass, codebase, data);
	Remote stub = Activatable.register(desc);
	// rebind replaces any existing binding under the same name, so running Setup again overwrites
	// the stub bound earlier.
	LocateRegistry.getRegistry().rebind(machinename, stub);
	System.err.println("Activation " + machinename + " descriptor registered on " + servername + ".");
//====================================================================================================
	// (2) SSL registration
	implClass = SSLUTLFDBRepImpl.class.getName();
	machinename = UTLFRepository.class.getName() + "/SSL";
	servername = args[1];
	if("AUTO".equals(servername)) { servername = java.net.InetAddress.getLocalHost().getHostName(); }
	props = new java.util.Properties();

	// The same steps are repeated with their own policy file, registry name and host, in a
	// separate activation group.
	props.put("java.security.policy", policy + "/utlf-db-manager-ssl.policy");
	props.put("java.class.path", "no_classpath");
	props.put("jp.ac.tokushima_u.db.rmi.home",   home);
	props.put("jp.ac.tokushima_u.db.rmi.policy", policy);
	props.put("jp.ac.tokushima_u.db.rmi.codebase", codebase);
	props.put("java.rmi.server.hostname", servername);

	rmfDesc = new ActivationGroupDesc(props,
		new ActivationGroupDesc.CommandEnvironment(null, new String[] {"-Xmx12288m", "-server", "-d64"}));
	rmFactoryID = ActivationGroup.getSystem().registerGroup(rmfDesc);
	data = new MarshalledObject<String>(machinename);
	desc = new ActivationDesc(rmFactoryID, implClass, codebase, data);
	stub = Activatable.register(desc);
	LocateRegistry.getRegistry().rebind(machinename, stub);
	System.err.println("Activation " + machinename + " descriptor registered on " + servername + ".");
    }
}
