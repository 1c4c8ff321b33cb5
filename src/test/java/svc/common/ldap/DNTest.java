/*
 * Checks how DN parses a distinguished name string into lower-cased LDAP components held leaf
 * first, and the strings and single values it returns from them. Each test builds a DN with a null
 * first argument and reads its accessors. Index 0 is the common name and the last index is the
 * country, so getPathLdap(i) is the name from component i up to the root. E-mail parts are
 * reported by EGet but left out of the LDAP name and the count, and an input that cannot be parsed
 * raises InvalidNameException.
 */
package svc.common.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.naming.InvalidNameException;
import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class DNTest {

	private static final String CA = "CN=my ca 1, O=Internet Widgits Pty Ltd, L=Paris, ST=Ile-de-France, C=FR";

	/** the components addLeaf walks, leaf first, and the names it builds from them */
	@Test
	public void componentsLeafFirstInLdapForm() throws Exception {
		DN dn = new DN(null, CA);
		// Five RDNs in CA and none is an e-mail, so all five are counted.
		assertEquals(5, dn.getNumberLdapAttributes());
		assertEquals("cn=my ca 1,o=Internet Widgits Pty Ltd,l=Paris,st=Ile-de-France,c=FR", dn.getDnLdap());
		assertEquals("cn", dn.getLdapAttribute(0));
		assertEquals("st", dn.getLdapAttribute(3));
		assertEquals("c", dn.getLdapAttribute(4));
		assertEquals("FR", dn.getLdapValue(4));
		assertEquals("st=Ile-de-France", dn.getLdapAttributeAndValue(3));
		// Index 2 is l=Paris, and the path runs from it to the country; from the last index the
		// path is the country alone.
		assertEquals("l=Paris,st=Ile-de-France,c=FR", dn.getPathLdap(2));
		assertEquals("c=FR", dn.getPathLdap(4));
		// The name without its leaf cn component.
		assertEquals("o=Internet Widgits Pty Ltd,l=Paris,st=Ile-de-France,c=FR", dn.orgUnitDNGet());
		assertEquals("my ca 1", dn.CNGet());
		// CA has no e-mail or surname RDN, so both getters give null.
		assertNull(dn.EGet());
		assertNull(dn.SNGet());
	}

	/** the name the JDK gives a certificate subject with an e-mail address: the address is not a level */
	@Test
	public void emailKeptOutOfTheName() throws Exception {
		String subject = new X500Principal(
				"EMAILADDRESS=jean.dupont@example.fr, CN=Jean Dupont, SURNAME=Dupont, OU=Ventes, C=FR").toString();
		DN dn = new DN(null, subject);
		// The surname is kept as an sn component while the e-mail is not.
		assertEquals("cn=Jean Dupont,sn=Dupont,ou=Ventes,c=FR", dn.getDnLdap());
		assertEquals("jean.dupont@example.fr", dn.EGet());
		assertEquals("Dupont", dn.SNGet());
		assertEquals("Jean Dupont", dn.CNGet());
		// Four components: the e-mail RDN is not counted.
		assertEquals(4, dn.getNumberLdapAttributes());

		DN e = new DN(null, "E=a@b.fr,CN=x,S=Bretagne,C=FR");
		// The short form S becomes st, and E is read as the e-mail and dropped from the name as
		// well.
		assertEquals("cn=x,st=Bretagne,c=FR", e.getDnLdap());
		assertEquals("a@b.fr", e.EGet());
	}

	/** entry names are compared after getLDAPString: it must be stable and escape what it needs */
	@Test
	public void ldapStringEscapesAndIsIdempotent() throws Exception {
		// Escaped comma, plus sign and quotes inside values, as X500Principal.toString renders
		// them.
		String subject = new X500Principal("CN=Dupont\\, Jean, O=A\\+B \\\"C\\\", C=FR").toString();
		String ldap = DN.getLDAPString(null, subject);
		assertEquals("cn=Dupont\\, Jean,o=A\\+B \\\"C\\\",c=FR", ldap);
		// Converting an already converted name gives the same string.
		assertEquals(ldap, DN.getLDAPString(null, ldap));
		DN dn = new DN(null, ldap);
		// Accessors return values with their escapes removed.
		assertEquals("Dupont, Jean", dn.CNGet());
		assertEquals("A+B \"C\"", dn.getLdapValue(1));
	}

	@Test
	public void unparsableNameThrows() {
		try {
			// No attribute=value pair, so construction throws; fail() is reached only if it does
			// not.
			new DN(null, "not a name");
			fail();
		} catch (InvalidNameException expected) {
		}
	}
}
