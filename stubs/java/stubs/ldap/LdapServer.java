// Stand-in for the LDAP directory (OpenLDAP at the original site) that svc.common.ldap.Ldap
// publishes to: UnboundID's in-memory directory server on a loopback port.
package stubs.ldap;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;

import svc.common.environment.Environment;

/**
 * Base entry and manager come from the ldap.root, ldap.login and ldap.password settings; schema
 * checking is off (the code writes certificationAuthority entries without
 * authorityRevocationList). Usage: LdapServer [port] (default: the ldap.port setting); runs until
 * killed.
 */
public class LdapServer {

	private final InMemoryDirectoryServer server;

	public LdapServer(int port) throws LDAPException, LDIFException {
		Environment env = Environment.getInstance();
		String root = env.getLdapRoot();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(root);
		config.addAdditionalBindCredentials(env.getLdapLogin(), env.getLdapPassword());
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
				InetAddress.getLoopbackAddress(), port, null));
		server = new InMemoryDirectoryServer(config);
		server.add("dn: " + root, "objectClass: top", "objectClass: organization",
				"o: " + root.substring(root.indexOf('=') + 1));
	}

	public void start() throws LDAPException {
		server.startListening();
	}

	public int getPort() {
		return server.getListenPort();
	}

	public void stop() {
		server.shutDown(true);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Environment.getInstance().getLdapPort();
		LdapServer s = new LdapServer(port);
		s.start();
		System.out.println("LDAP directory stand-in on ldap://127.0.0.1:" + s.getPort() + "/"
				+ Environment.getInstance().getLdapRoot());
	}
}
