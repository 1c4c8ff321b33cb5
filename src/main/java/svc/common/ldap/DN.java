package svc.common.ldap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Nom X.500 tel que l'annuaire nomme ses entrees. Les composants sont gardes feuille en tete
 * (l'ordre de getSubjectDN().toString()); les composants e-mail (E=, EMAILADDRESS=) restent
 * hors du nom et sont donnes par EGet().
 */
public class DN {

	/** composants du nom, feuille en tete : pour chacun les types (minuscules) et les valeurs */
	private final List<String[]> types = new ArrayList<String[]>();
	private final List<Object[]> values = new ArrayList<Object[]>();
	private String email = null;

	public DN(DirContext ctx, String name) throws InvalidNameException {
		List<Rdn> rdns = new LdapName(name).getRdns();
		// LdapName range la racine en tete : on parcourt depuis la feuille
		for (int i = rdns.size() - 1; i >= 0; i--) {
			List<String> t = new ArrayList<String>();
			List<Object> v = new ArrayList<Object>();
			List<? extends Attribute> avas = Collections.list(rdns.get(i).toAttributes().getAll());
			// ordre stable des composants d'un nom a plusieurs valeurs
			avas.sort((x, y) -> x.getID().compareToIgnoreCase(y.getID()));
			for (Attribute a : avas) {
				String type = ldapType(a.getID());
				Object value;
				try {
					value = a.get();
				} catch (NamingException e) {
					throw new InvalidNameException(e.getMessage());
				}
				if (type.equals("e") || type.equals("emailaddress")) {
					if (email == null) email = valueString(value);
				} else {
					t.add(type);
					v.add(value);
				}
			}
			if (!t.isEmpty()) {
				types.add(t.toArray(new String[0]));
				values.add(v.toArray());
			}
		}
	}

	/** la forme LDAP du nom (types en minuscules, valeurs echappees, sans e-mail) */
	public static String getLDAPString(DirContext ctx, String name) throws InvalidNameException {
		return new DN(ctx, name).getDnLdap();
	}

	public String getDnLdap() {
		return getPathLdap(0);
	}

	public String CNGet() {
		return firstValue("cn");
	}

	public String SNGet() {
		return firstValue("sn");
	}

	public String EGet() {
		return email;
	}

	/** le nom sans sa feuille */
	public String orgUnitDNGet() {
		return getPathLdap(1);
	}

	public int getNumberLdapAttributes() {
		return types.size();
	}

	public String getLdapAttribute(int i) {
		return types.get(i)[0];
	}

	public String getLdapValue(int i) {
		return valueString(values.get(i)[0]);
	}

	public String getLdapAttributeAndValue(int i) {
		StringBuilder sb = new StringBuilder();
		String[] t = types.get(i);
		Object[] v = values.get(i);
		for (int k = 0; k < t.length; k++) {
			if (k > 0) sb.append('+');
			sb.append(t[k]).append('=').append(Rdn.escapeValue(v[k]));
		}
		return sb.toString();
	}

	/** les composants i a la racine, separes par des virgules */
	public String getPathLdap(int i) {
		StringBuilder sb = new StringBuilder();
		for (int k = i; k < types.size(); k++) {
			if (k > i) sb.append(',');
			sb.append(getLdapAttributeAndValue(k));
		}
		return sb.toString();
	}

	public String toString() {
		return getDnLdap();
	}

	private String firstValue(String type) {
		for (int i = 0; i < types.size(); i++) {
			String[] t = types.get(i);
			for (int k = 0; k < t.length; k++) {
				if (t[k].equals(type)) return valueString(values.get(i)[k]);
			}
		}
		return null;
	}

	/** noms des types que donne le JDK ramenes a ceux de l'annuaire */
	private static String ldapType(String type) {
		String t = type.toLowerCase();
		if (t.startsWith("oid.")) t = t.substring(4);
		if (t.equals("s")) return "st";
		if (t.equals("surname")) return "sn";
		if (t.equals("t")) return "title";
		return t;
	}

	private static String valueString(Object value) {
		return (value instanceof String) ? (String) value : Rdn.escapeValue(value);
	}
}
